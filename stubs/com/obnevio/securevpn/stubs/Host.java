package com.obnevio.securevpn.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.obnevio.securevpn.MainActivity;
import com.obnevio.securevpn.SecureVpnService;
import com.wireguard.android.backend.ShadowGoBackend;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.time.Duration;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVpnService;

/**
 * Stand-in for the device and its user, with Robolectric as the app's host: launches MainActivity,
 * answers the notification-permission and VPN-consent prompts, lets time pass on the main looper,
 * and hands each service intent that the app starts to the one SecureVpnService, created on its
 * first start and destroyed once it stops itself. ConsoleHost drives it line by line; the tests
 * drive it directly.
 */
public final class Host {
    private static final long STEP_MS = 50;
    private static final String VPN_CONSENT = "android.net.vpn.CONSENT";

    private final Application app = RuntimeEnvironment.getApplication();
    private final ActivityController<MainActivity> controller;
    private ShadowActivity.PermissionsRequest answeredPermission;
    private SecureVpnService service;
    private int startId;

    public Host() {
        // The system asks for VPN consent until the user allows it once.
        ShadowVpnService.setPrepareResult(new Intent(VPN_CONSENT));
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
    }

    public MainActivity activity() {
        return controller.get();
    }

    /** The visible text of the view with this id name, or "" when there is none. */
    public String text(String idName) {
        View view = find(activity().getWindow().getDecorView(), idName);
        return view instanceof TextView ? ((TextView) view).getText().toString() : "";
    }

    /** Every visible text with its view's id name, the open dialog, the latest toast, and the posted notifications. */
    public String show() {
        StringBuilder out = new StringBuilder();
        describe(activity().getWindow().getDecorView(), out);
        AlertDialog dialog = openDialog();
        if (dialog != null) {
            ShadowAlertDialog shadow = shadowOf(dialog);
            out.append("dialog: ").append(shadow.getTitle()).append(" | ").append(shadow.getMessage());
            for (int which : new int[] {AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE}) {
                Button button = dialog.getButton(which);
                if (button != null && button.getVisibility() == View.VISIBLE) out.append(" [").append(button.getText()).append(']');
            }
            out.append('\n');
        }
        if (ShadowToast.getLatestToast() != null) out.append("toast: ").append(ShadowToast.getTextOfLatestToast()).append('\n');
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        for (Notification notification : shadowOf(manager).getAllNotifications()) {
            out.append("notification: ").append(notification.extras.getCharSequence(Notification.EXTRA_TITLE))
                    .append(" | ").append(notification.extras.getCharSequence(Notification.EXTRA_TEXT)).append('\n');
        }
        return out.toString();
    }

    /** Taps the visible view with this id name, or whose text or a child's text holds the target. */
    public String tap(String target) {
        View view = find(activity().getWindow().getDecorView(), target);
        if (view == null) return "nothing to tap: " + target;
        if (!view.isEnabled()) return "not enabled: " + target;
        view.performClick();
        idle();
        return "tapped " + target;
    }

    /** Taps the open dialog's button whose text holds the target. */
    public String dialog(String target) {
        AlertDialog dialog = openDialog();
        if (dialog == null) return "no dialog is open";
        for (int which : new int[] {AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE}) {
            Button button = dialog.getButton(which);
            if (button != null && button.getText().toString().contains(target)) {
                button.performClick();
                idle();
                return "pressed " + button.getText();
            }
        }
        return "no dialog button: " + target;
    }

    /** Answers the open system prompt: the VPN consent, or else the notification permission. */
    public String answer(boolean allow) {
        ShadowActivity shadow = shadowOf((Activity) activity());
        // Both prompts are started for a result; the permission's is answered through its request below.
        ShadowActivity.IntentForResult consent = shadow.getNextStartedActivityForResult();
        if (consent != null && VPN_CONSENT.equals(consent.intent.getAction())) {
            if (allow) ShadowVpnService.setPrepareResult(null);
            shadow.receiveResult(consent.intent, allow ? Activity.RESULT_OK : Activity.RESULT_CANCELED, null);
            idle();
            return (allow ? "allowed" : "denied") + " the VPN connection";
        }
        ShadowActivity.PermissionsRequest request = shadow.getLastRequestedPermission();
        if (request == null || request == answeredPermission) return "no prompt is open";
        answeredPermission = request;
        if (allow) shadowOf(app).grantPermissions(request.requestedPermissions);
        int[] results = new int[request.requestedPermissions.length];
        Arrays.fill(results, allow ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        activity().onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        idle();
        return (allow ? "allowed " : "denied ") + String.join(", ", request.requestedPermissions);
    }

    /** Lets the given time pass. */
    public void waitFor(long millis) {
        waitUntil(() -> false, millis);
    }

    /** Lets time pass until the condition holds or the time is up; tells whether it held. */
    public boolean waitUntil(BooleanSupplier condition, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (true) {
            idle();
            if (condition.getAsBoolean()) return true;
            if (System.currentTimeMillis() >= end) return false;
            try {
                Thread.sleep(STEP_MS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(STEP_MS));
        }
    }

    public void traffic(long rx, long tx) {
        ShadowGoBackend.setTraffic(rx, tx);
    }

    public void drop() {
        ShadowGoBackend.drop();
        idle();
    }

    public void recreate() {
        controller.recreate();
        idle();
    }

    public void snap(String file) throws IOException {
        View root = activity().getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /** The app is closed: the service, if any, is destroyed. */
    public void close() {
        if (service != null) service.onDestroy();
        service = null;
        idle();
    }

    /** Runs what is due on the main looper, and hands the started service intents to the service. */
    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
        if (service != null && shadowOf(service).isStoppedBySelf()) {
            service.onDestroy();
            service = null;
        }
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            if (service == null) service = Robolectric.buildService(SecureVpnService.class, intent).create().get();
            service.onStartCommand(intent, 0, ++startId);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private AlertDialog openDialog() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    private View find(View view, String target) {
        if (!view.isShown()) return null;
        if (target.equals(idName(view)) || (view.hasOnClickListeners() && holdsText(view, target))) return view;
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = find(group.getChildAt(i), target);
                if (found != null) return found;
            }
        }
        return null;
    }

    private static boolean holdsText(View view, String target) {
        if (view instanceof TextView && ((TextView) view).getText().toString().contains(target)) return true;
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                if (holdsText(group.getChildAt(i), target)) return true;
            }
        }
        return false;
    }

    private static void describe(View view, StringBuilder out) {
        if (!view.isShown()) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            String name = idName(view);
            out.append(name.isEmpty() ? "-" : name).append(": ")
                    .append(((TextView) view).getText().toString().replace("\n", " / ")).append('\n');
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) describe(group.getChildAt(i), out);
        }
    }

    private static String idName(View view) {
        if (view.getId() == View.NO_ID) return "";
        try {
            return view.getResources().getResourceEntryName(view.getId());
        } catch (RuntimeException e) {
            return "";
        }
    }
}
