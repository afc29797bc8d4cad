/*
 * Builds WireGuard server profiles either from WireGuard config text or from a server JSON object,
 * and can fold a downloaded config into an existing profile. parse scans the text into per-section
 * key maps and reads Address, Endpoint and PublicKey from them, while fromServerJson accepts
 * several alternative JSON keys for the same value. withRuntimeConfigMetadata re-parses config
 * text and merges the result into a new immutable profile. isUsable reports whether the three
 * connection fields are all present.
 */
package com.obnevio.securevpn;

import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;

public class WireGuardProfile {
    public final String id;
    public final String name;
    public final String country;
    public final String city;
    public final String configFileUrl;
    public final String ip;
    public final boolean active;
    public final String address;
    public final String endpoint;
    public final String publicKey;

    public WireGuardProfile(
            String id,
            String name,
            String country,
            String city,
            String configFileUrl,
            String ip,
            boolean active,
            String address,
            String endpoint,
            String publicKey
    ) {
        this.id = id;
        this.name = name;
        this.country = country;
        this.city = city;
        this.configFileUrl = configFileUrl;
        this.ip = ip;
        this.active = active;
        this.address = address;
        this.endpoint = endpoint;
        this.publicKey = publicKey;
    }

    /**
     * Lines before the first section header are dropped because target is still null, and a line
     * such as "=x" is skipped because the separator must sit after at least one character.
     * Repeated keys, including keys from several [Peer] sections, land in one map, so the last
     * value wins.
     */
    public static WireGuardProfile parse(String sourceName, String configText) {
        Map<String, String> interfaceFields = new LinkedHashMap<>();
        Map<String, String> peerFields = new LinkedHashMap<>();
        Map<String, String> target = null;

        for (String rawLine : configText.split("\\r?\\n")) {
            String line = rawLine.trim();
            if (line.isEmpty() || line.startsWith("#")) continue;
            if ("[Interface]".equalsIgnoreCase(line)) {
                target = interfaceFields;
                continue;
            }
            if ("[Peer]".equalsIgnoreCase(line)) {
                target = peerFields;
                continue;
            }

            int separator = line.indexOf('=');
            if (target != null && separator > 0) {
                String key = line.substring(0, separator).trim();
                String value = line.substring(separator + 1).trim();
                target.put(key, value);
            }
        }

        // The label falls back from the cleaned source name to the endpoint and then to a fixed
        // text, and it serves as both id and name.
        String endpoint = value(peerFields, "Endpoint");
        String label = cleanName(sourceName);
        if (label.isEmpty() && !endpoint.isEmpty()) {
            label = endpoint;
        }
        if (label.isEmpty()) {
            label = "WireGuard Profile";
        }

        return new WireGuardProfile(
                label,
                label,
                "",
                "",
                "",
                endpointIp(endpoint),
                true,
                value(interfaceFields, "Address"),
                endpoint,
                value(peerFields, "PublicKey")
        );
    }

    public static WireGuardProfile fromServerJson(JSONObject object) {
        // With no server name the name becomes city and country joined and trimmed, so city "Oslo"
        // with an empty country gives "Oslo".
        String serverName = firstNonEmpty(object.optString("serverName"), object.optString("name"));
        String city = object.optString("city");
        String country = object.optString("country");
        String name = serverName.isEmpty() ? (city + " " + country).trim() : serverName;
        if (name.isEmpty()) name = "VPN Server";

        // The id defaults to the derived name, and ip comes from the "ip" key or else from the
        // host part of "endpoint".
        return new WireGuardProfile(
                object.optString("id", name),
                name,
                country,
                city,
                firstNonEmpty(object.optString("configFileUrl"), object.optString("configUrl"), object.optString("fileUrl")),
                firstNonEmpty(endpointIp(object.optString("ip")), endpointIp(object.optString("endpoint"))),
                object.optBoolean("active", true),
                object.optString("address"),
                object.optString("endpoint"),
                object.optString("publicKey")
        );
    }

    /**
     * The stored ip wins over the parsed endpoint host, but the parsed address, endpoint and key
     * win over the stored ones. The label that parse derives is discarded.
     */
    public WireGuardProfile withRuntimeConfigMetadata(String configText) {
        WireGuardProfile parsed = parse(name, configText);
        return new WireGuardProfile(
                id,
                name,
                country,
                city,
                configFileUrl,
                firstNonEmpty(ip, endpointIp(parsed.endpoint)),
                active,
                firstNonEmpty(parsed.address, address),
                firstNonEmpty(parsed.endpoint, endpoint),
                firstNonEmpty(parsed.publicKey, publicKey)
        );
    }

    /**
     * Whitespace-only values count as present here.
     */
    public boolean isUsable() {
        return !address.isEmpty() && !endpoint.isEmpty() && !publicKey.isEmpty();
    }

    /**
     * The lookup ignores case and scans in insertion order, so if "address" and "Address" were
     * both stored, the earlier one is returned. A missing key gives "", never null.
     */
    private static String value(Map<String, String> fields, String key) {
        for (Map.Entry<String, String> entry : fields.entrySet()) {
            if (entry.getKey().equalsIgnoreCase(key)) {
                return entry.getValue();
            }
        }
        return "";
    }

    /**
     * Returns the first value that is neither null nor blank, trimmed, or "" when none qualifies.
     */
    private static String firstNonEmpty(String... values) {
        for (String value : values) {
            if (value != null && !value.trim().isEmpty()) return value.trim();
        }
        return "";
    }

    private static String endpointIp(String endpoint) {
        if (endpoint == null) return "";
        String clean = endpoint.trim();
        if (clean.startsWith("[") && clean.contains("]")) {
            return clean.substring(1, clean.indexOf(']'));
        }

        int separator = clean.lastIndexOf(':');
        if (separator > 0) {
            return clean.substring(0, separator);
        }
        return clean;
    }

    /**
     * "/sdcard/my-home_vpn.conf" becomes "my-home_vpn", then "my home vpn", then "My Home Vpn". A
     * name ending in a slash keeps its full path.
     */
    private static String cleanName(String sourceName) {
        if (sourceName == null) return "";

        String clean = sourceName;
        int slash = Math.max(clean.lastIndexOf('/'), clean.lastIndexOf('\\'));
        if (slash >= 0 && slash + 1 < clean.length()) {
            clean = clean.substring(slash + 1);
        }
        if (clean.endsWith(".conf")) {
            clean = clean.substring(0, clean.length() - ".conf".length());
        }
        if (clean.endsWith(".txt")) {
            clean = clean.substring(0, clean.length() - ".txt".length());
        }
        clean = clean.trim().replace('-', ' ').replace('_', ' ');
        return titleCase(clean);
    }

    /**
     * Only the first letter of each word is raised, and runs of whitespace collapse to single
     * spaces.
     */
    private static String titleCase(String value) {
        String[] parts = value.split("\\s+");
        StringBuilder builder = new StringBuilder();
        for (String part : parts) {
            if (part.isEmpty()) continue;
            if (builder.length() > 0) builder.append(' ');
            builder.append(Character.toUpperCase(part.charAt(0)));
            if (part.length() > 1) {
                builder.append(part.substring(1));
            }
        }
        return builder.toString();
    }
}
