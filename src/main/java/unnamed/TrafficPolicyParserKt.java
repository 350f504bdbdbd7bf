/*
 * Parses and validates a traffic routing policy from profile JSON into a TrafficRoutingPolicy,
 * failing through Preconditions.throwIllegalArgument or a JSONException on any deviation.
 * parseTrafficPolicy collects the traffic_policy objects of all routes, requires them to agree,
 * and then checks the fields one by one. It hands the direct, proxy and block actions to
 * parseGeoRules, both DNS endpoints to parseDns and both assets to parseAsset. requireExactKeys
 * rejects missing or extra keys in each object, and toStringList turns JSON arrays into lists.
 * bitsToBytes is a separate bit-window encoder that shares no state with the parser.
 */
package unnamed;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class TrafficPolicyParserKt {
    /**
     * Requires exactly the ip and domain arrays. Each list holds at most 64 entries with no
     * duplicates, and every entry must match GEO_PATTERN, with ip entries starting geoip: and
     * domain entries starting geosite:.
     */
    public static TrafficRouteAction parseGeoRules(JSONObject jSONObject) throws JSONException {
        requireExactKeys(jSONObject, CommonUtils.setOf(new String[]{"ip", "domain"}));
        ArrayList stringList = toStringList(jSONObject.getJSONArray("ip"));
        ArrayList stringList2 = toStringList(jSONObject.getJSONArray("domain"));
        // Copying a list through a LinkedHashSet keeps first occurrences in order, so the copy
        // equals the list only when there are no duplicates. For example, ["geoip:a", "geoip:a"]
        // becomes a one-element list and fails.
        if (stringList.size() > 64 || stringList2.size() > 64 || !CommonUtils.toList(new LinkedHashSet(stringList)).equals(stringList) || !CommonUtils.toList(new LinkedHashSet(stringList2)).equals(stringList2)) {
            Preconditions.throwIllegalArgument("Failed requirement.");
            return null;
        }
        if (!stringList.isEmpty()) {
            Iterator it = stringList.iterator();
            while (it.hasNext()) {
                String str = (String) it.next();
                if (!TrafficRoutingPolicy.GEO_PATTERN.matches(str) || !str.startsWith("geoip:")) {
                    Preconditions.throwIllegalArgument("Failed requirement.");
                    return null;
                }
            }
        }
        if (!stringList2.isEmpty()) {
            Iterator it2 = stringList2.iterator();
            while (it2.hasNext()) {
                String str2 = (String) it2.next();
                if (!TrafficRoutingPolicy.GEO_PATTERN.matches(str2) || !str2.startsWith("geosite:")) {
                    Preconditions.throwIllegalArgument("Failed requirement.");
                    return null;
                }
            }
        }
        return new TrafficRouteAction(stringList, stringList2);
    }

    /**
     * The URL must be https on github.com with no query, fragment, user info or explicit port. Its
     * path must be /<repository>/releases/download/<tag of 1 to 64 chars>/<fileName>, for example
     * /example-owner/simple-ru-geoip/releases/download/v1.0/geoip.dat. byte_count must be 8192 to
     * 2000000 inclusive.
     */
    public static TrafficRoutingAsset parseAsset(JSONObject asset, String repository, String fileName) throws URISyntaxException, JSONException {
        // Exactly url, sha256 and byte_count must be present, and a malformed url throws
        // URISyntaxException from the URI constructor.
        requireExactKeys(asset, CommonUtils.setOf(new String[]{"url", "sha256", "byte_count"}));
        String url = asset.getString("url");
        URI uri = new URI(url);
        if (!CommonUtils.areEqual(uri.getScheme(), "https") || !CommonUtils.areEqual(uri.getHost(), "github.com") || uri.getRawQuery() != null || uri.getRawFragment() != null || uri.getUserInfo() != null || uri.getPort() != -1) {
            Preconditions.throwIllegalArgument("Failed requirement.");
            return null;
        }
        // The pattern is built on each call from the expected repository and file name and is
        // anchored at both ends, so the whole path must match.
        Pattern pathPattern = Pattern.compile("^/" + repository + "/releases/download/[0-9A-Za-z._-]{1,64}/" + fileName + "$");
        pathPattern.getClass();
        String path = uri.getPath();
        path.getClass();
        if (!pathPattern.matcher(path).matches()) {
            Preconditions.throwIllegalArgument("traffic_policy_asset_url_invalid");
            return null;
        }
        String sha256 = asset.getString("sha256");
        int byteCount = asset.getInt("byte_count");
        RegexMatcher hashPattern = TrafficRoutingPolicy.HASH_PATTERN;
        sha256.getClass();
        // sha256 must also match HASH_PATTERN, and it is checked together with the byte range.
        if (!hashPattern.matches(sha256) || 8192 > byteCount || byteCount >= 2000001) {
            Preconditions.throwIllegalArgument("traffic_policy_asset_invalid");
            return null;
        }
        url.getClass();
        // The asset keeps the url string as given, not a form rebuilt from the URI.
        return new TrafficRoutingAsset(byteCount, url, sha256);
    }

    /**
     * Exactly url and bootstrap are required, and both must equal the pinned values char for char,
     * so a policy can only restate the expected endpoint.
     */
    public static TrafficDnsEndpoint parseDns(JSONObject dns, String pinnedUrl, String pinnedBootstrap) throws JSONException {
        requireExactKeys(dns, CommonUtils.setOf(new String[]{"url", "bootstrap"}));
        String url = dns.getString("url");
        url.getClass();
        String bootstrap = dns.getString("bootstrap");
        bootstrap.getClass();
        TrafficDnsEndpoint endpoint = new TrafficDnsEndpoint(url, bootstrap);
        if (!url.equals(pinnedUrl) || !bootstrap.equals(pinnedBootstrap)) {
            Preconditions.throwIllegalArgument("traffic_policy_dns_invalid");
            return null;
        }
        return endpoint;
    }

    public static TrafficRoutingPolicy parseTrafficPolicy(String profileJson) throws URISyntaxException, JSONException {
        TrafficRoutingPolicy policy;
        // routes must be present as an array or org.json throws JSONException, and routes without
        // a traffic_policy object are skipped through optJSONObject.
        JSONArray routes = new JSONObject(profileJson).getJSONArray("routes");
        ArrayList policies = new ArrayList();
        Iterator it = CommonUtils.until(0, routes.length()).iterator();
        while (((IntRangeIterator) it).hasNext) {
            JSONObject routePolicy = routes.getJSONObject(((IntRangeIterator) it).nextInt()).optJSONObject("traffic_policy");
            if (routePolicy != null) {
                policies.add(routePolicy);
            }
        }
        // When no route carries a policy, a built-in default is returned: fixed direct and proxy
        // lists, an empty block action, and the fixed DNS endpoints and assets.
        if (policies.isEmpty()) {
            TrafficRouteAction defaultDirect = new TrafficRouteAction(ListUtils.listOf(new String[]{"geoip:ru", "geoip:private"}), ListUtils.listOf(new String[]{"geosite:private", "geosite:category-ru", "geosite:apple", "geosite:twitch"}));
            TrafficRouteAction defaultProxy = new TrafficRouteAction(EmptyList.INSTANCE, CommonUtils.singletonList("geosite:youtube"));
            EmptyList emptyList = EmptyList.INSTANCE;
            policy = new TrafficRoutingPolicy("cef3df1638148a1fa496bc75b59e85f7b71aac0dc95c8f00f9e01f71df9e3799", "1070905200", defaultDirect, defaultProxy, new TrafficRouteAction(emptyList, emptyList), new TrafficDnsEndpoint("https://safe.dot.dns.yandex.net", "77.88.8.8"), new TrafficDnsEndpoint("https://1.1.1.1/dns-query", "1.1.1.1"), new TrafficRoutingAsset(397864, "https://github.com/example-owner/simple-ru-geoip/releases/download/202609060822/geoip.dat", "ca55c105d274b55e1f047bc69dba1749180b7f22ad833662c267b7ea942020a7"), new TrafficRoutingAsset(248440, "https://github.com/example-owner/simple-ru-geosite/releases/download/20260104045106/geosite.dat", "679ca63f0d7767ada2696e606168c5b766268db81eae1f6d952b86e3610069e1"));
        } else {
            // Several routes can carry the policy, but every copy must serialize to the same
            // string as the first, or the result is traffic_policy_conflict.
            String firstPolicy = ((JSONObject) CommonUtils.first(policies)).toString();
            firstPolicy.getClass();
            if (!policies.isEmpty()) {
                Iterator it2 = policies.iterator();
                while (it2.hasNext()) {
                    if (!CommonUtils.areEqual(((JSONObject) it2.next()).toString(), firstPolicy)) {
                        Preconditions.throwIllegalArgument("traffic_policy_conflict");
                        return null;
                    }
                }
            }
            JSONObject parsed = (JSONObject) CommonUtils.first(policies);
            // Only the first policy is validated, since the loop above has already required every
            // copy to serialize identically.
            requireExactKeys(parsed, CommonUtils.setOf(new String[]{"schema", "source_revision", "last_updated", "domain_strategy", "route_order", "direct", "proxy", "block", "dns", "assets"}));
            if (!CommonUtils.areEqual(parsed.getString("schema"), "example-traffic-routing/v1")) {
                Preconditions.throwIllegalArgument("traffic_policy_schema_invalid");
                return null;
            }
            if (!CommonUtils.areEqual(parsed.getString("domain_strategy"), "IPIfNonMatch")) {
                Preconditions.throwIllegalArgument("traffic_policy_strategy_invalid");
                return null;
            }
            // route_order must be exactly block, proxy, direct, in that order.
            if (!toStringList(parsed.getJSONArray("route_order")).equals(ListUtils.listOf(new String[]{"block", "proxy", "direct"}))) {
                Preconditions.throwIllegalArgument("traffic_policy_order_invalid");
                return null;
            }
            TrafficRouteAction direct = parseGeoRules(parsed.getJSONObject("direct"));
            List directDomains = direct.domains;
            List directIps = direct.ips;
            TrafficRouteAction proxy = parseGeoRules(parsed.getJSONObject("proxy"));
            TrafficRouteAction block = parseGeoRules(parsed.getJSONObject("block"));
            // Joining all six lists and comparing against the set size rejects any rule that
            // appears in two actions.
            ArrayList allRules = CommonUtils.plus(CommonUtils.plus(CommonUtils.plus(CommonUtils.plus(CommonUtils.plus(directIps, directDomains), proxy.ips), proxy.domains), block.ips), block.domains);
            if (allRules.size() != CommonUtils.toSet(allRules).size()) {
                Preconditions.throwIllegalArgument("traffic_policy_rule_conflict");
                return null;
            }
            // direct must contain both of these geoip entries and, further down, both of the
            // listed geosite entries; any missing entry gives traffic_policy_ru_direct_missing.
            Set ruIpRules = CommonUtils.setOf(new String[]{"geoip:ru", "geoip:private"});
            if (!ruIpRules.isEmpty()) {
                Iterator it3 = ruIpRules.iterator();
                while (it3.hasNext()) {
                    if (!directIps.contains((String) it3.next())) {
                        Preconditions.throwIllegalArgument("traffic_policy_ru_direct_missing");
                        return null;
                    }
                }
            }
            Set ruDomainRules = CommonUtils.setOf(new String[]{"geosite:private", "geosite:category-ru"});
            if (!ruDomainRules.isEmpty()) {
                Iterator it4 = ruDomainRules.iterator();
                while (it4.hasNext()) {
                    if (!directDomains.contains((String) it4.next())) {
                        Preconditions.throwIllegalArgument("traffic_policy_ru_direct_missing");
                        return null;
                    }
                }
            }
            // dns needs exactly domestic and remote, and parseDns pins each of them to its fixed
            // URL and bootstrap.
            JSONObject dns = parsed.getJSONObject("dns");
            requireExactKeys(dns, CommonUtils.setOf(new String[]{"domestic", "remote"}));
            TrafficDnsEndpoint domesticDns = parseDns(dns.getJSONObject("domestic"), "https://safe.dot.dns.yandex.net", "77.88.8.8");
            TrafficDnsEndpoint remoteDns = parseDns(dns.getJSONObject("remote"), "https://1.1.1.1/dns-query", "1.1.1.1");
            JSONObject assets = parsed.getJSONObject("assets");
            // The asset keys are checked here, but the assets themselves are parsed only after
            // source_revision and last_updated have passed.
            requireExactKeys(assets, CommonUtils.setOf(new String[]{"geoip", "geosite"}));
            String sourceRevision = parsed.getString("source_revision");
            RegexMatcher hashPattern = TrafficRoutingPolicy.HASH_PATTERN;
            sourceRevision.getClass();
            if (!hashPattern.matches(sourceRevision)) {
                Preconditions.throwIllegalArgument("Failed requirement.");
                return null;
            }
            String lastUpdated = parsed.getString("last_updated");
            lastUpdated.getClass();
            // last_updated must be 1 to 20 digits; it stays a string and is not parsed as a number
            // here.
            Pattern lastUpdatedPattern = Pattern.compile("^[0-9]{1,20}$");
            lastUpdatedPattern.getClass();
            if (!lastUpdatedPattern.matcher(lastUpdated).matches()) {
                Preconditions.throwIllegalArgument("Failed requirement.");
                return null;
            }
            // Each asset is checked against its own repository and file name.
            policy = new TrafficRoutingPolicy(sourceRevision, lastUpdated, direct, proxy, block, domesticDns, remoteDns, parseAsset(assets.getJSONObject("geoip"), "example-owner/simple-ru-geoip", "geoip.dat"), parseAsset(assets.getJSONObject("geosite"), "example-owner/simple-ru-geosite", "geosite.dat"));
        }
        return policy;
    }

    // Splits the words into 16-bit halves and writes the odd window digits of width i into bArr.
    public static void bitsToBytes(int[] iArr, int i, byte[] bArr) {
        // iArr2 gets two entries per word, filled from the top word down. The lower entry holds
        // the whole word; the upper entry holds the word's upper half in its low 16 bits and the
        // next higher word's low half above that. So reading past bit 15 of any entry sees the
        // bits that follow it.
        int[] iArr2 = new int[iArr.length * 2];
        // Starts as 0 or -1 from the top word's sign bit, which fills the bits above the highest
        // entry.
        int i4 = iArr[iArr.length - 1] >> 31;
        int length = iArr.length;
        int length2 = iArr2.length;
        while (true) {
            length--;
            if (length < 0) {
                break;
            }
            int i5 = iArr[length];
            iArr2[length2 - 1] = (i4 << 16) | (i5 >>> 16);
            length2 -= 2;
            iArr2[length2] = i5;
            i4 = i5;
        }
        // Shifting left by 32 - i and then back arithmetically keeps the low i bits as a signed
        // value.
        int i6 = 32 - i;
        int length3 = iArr2.length;
        int i7 = 0;
        int i8 = 0;
        int i9 = 0;
        while (i8 < length3) {
            int i10 = iArr2[i8];
            while (i7 < 16) {
                int i2 = i10 >>> i7;
                // Bits equal to the current carry are skipped and produce no digit, and the
                // matching bArr position is left untouched.
                if ((i2 & 1) == i9) {
                    i7++;
                    continue;
                }
                // Forcing bit 0 makes each digit odd. With i = 4, bits 1011 give (1011 << 28) >>
                // 28 = -5 with carry 1, while bits 0011 give 3 with carry 0.
                i2 = (i2 | 1) << i6;
                // Each digit goes to index 16 * entry + bit offset, so bArr needs one slot for
                // each of the 32 bits of every input word.
                bArr[(i8 << 4) + i7] = (byte) (i2 >> i6);
                i7 += i;
                i9 = i2 >>> 31;
            }
            i8++;
            // A window that ran past bit 15 carries its overshoot into the starting offset of the
            // next entry.
            i7 -= 16;
        }
    }

    /**
     * Collects the object's keys into a set and requires it to equal the expected set exactly, so
     * a missing or extra key gives traffic_policy_fields_invalid. An empty object matches only an
     * empty expected set.
     */
    public static void requireExactKeys(JSONObject jSONObject, Set set) {
        Iterator<String> keys = jSONObject.keys();
        keys.getClass();
        Iterator it = SequenceUtils.asSequence(keys).iterator();
        Set singleton;
        if (it.hasNext()) {
            Object next = it.next();
            if (!it.hasNext()) {
                singleton = Collections.singleton(next);
                singleton.getClass();
            } else {
                Set linkedHashSet = new LinkedHashSet();
                linkedHashSet.add(next);
                while (it.hasNext()) {
                    linkedHashSet.add(it.next());
                }
                singleton = linkedHashSet;
            }
        } else {
            singleton = Collections.EMPTY_SET;
        }
        if (!singleton.equals(set)) {
            Preconditions.throwIllegalArgument("traffic_policy_fields_invalid");
        }
    }

    /**
     * Reads elements 0 through length - 1 with getString, keeping their order and any duplicates.
     */
    public static ArrayList toStringList(JSONArray jSONArray) throws JSONException {
        IntRange until = CommonUtils.until(0, jSONArray.length());
        ArrayList arrayList = new ArrayList(CommonUtils.collectionSizeOrDefault(until));
        Iterator it = until.iterator();
        while (((IntRangeIterator) it).hasNext) {
            arrayList.add(jSONArray.getString(((IntRangeIterator) it).nextInt()));
        }
        return arrayList;
    }
}
