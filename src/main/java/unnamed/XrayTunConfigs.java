/*
 * Turns a profile JSON document into proxy runtime configurations serialized as JSON strings.
 * buildTunConfig picks one VLESS Reality route by key and validates its fields. It then assembles
 * a TUN inbound, the selected outbound, the direct, DNS and block outbounds, the DNS servers and
 * the routing rules from the traffic policy. buildProbeConfig calls it for each candidate, keeps
 * every candidate's outbound under its own tag and exposes each one on a password-protected local
 * SOCKS port. buildRouteRules and addRuleSetRules build the shared rule list, and parseRoutes
 * lists a profile's routes through a lazy sequence pipeline.
 */
package unnamed;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class XrayTunConfigs {
  /**
   * Route keys, user ids, public keys, service names and probe passwords must be 1 to 128 letters,
   * digits, dots, underscores or hyphens.
   */
  public static final RegexMatcher routeKeyPattern = new RegexMatcher("^[A-Za-z0-9._-]{1,128}$");
  /**
   * Addresses and server names allow letters, digits, dot, colon and hyphen, up to 253 characters,
   * so bare IPv6 literals also match.
   */
  public static final RegexMatcher hostPattern = new RegexMatcher("^[A-Za-z0-9.:-]{1,253}$");
  /**
   * Short ids are 0 to 32 hex digits, so the empty string matches.
   */
  public static final RegexMatcher shortIdPattern = new RegexMatcher("^[A-Fa-f0-9]{0,32}$");

  /**
   * Throws IllegalStateException with the code when a route field fails validation, and when no
   * route has transport vless-reality and the requested route_key.
   */
  public static BuiltXrayConfig buildTunConfig(String profileJson, int tunFd, String routeKey, String assetDirectory) throws URISyntaxException, JSONException {
    // getClass() throws NullPointerException for a null routeKey before any parsing starts.
    routeKey.getClass();
    // A negative descriptor is rejected before the profile is read; zero passes.
    if (tunFd < 0) {
      Log.error("tun_descriptor_invalid");
      return null;
    }

    JSONArray routes = new JSONObject(profileJson).getJSONArray("routes");
    // Visits the route array by index. An empty array, or one with no match, leaves route null.
    Iterable indices = Strings.until(0, routes.length());
    Iterator iterator = indices.iterator();
    JSONObject route;
    // first VLESS Reality route whose key matches
    do {
      if (!iterator.hasNext()) {
        route = null;
        break;
      }
      // optString yields an empty string for a missing transport or route_key, so such routes
      // never match.
      route = routes.getJSONObject(((Number) iterator.next()).intValue());
    } while (!Strings.areEqual(route.optString("transport"), "vless-reality") || !Strings.areEqual(route.optString("route_key"), routeKey));

    if (route == null) {
      throw new IllegalStateException("profile_route_unsupported");
    }

    // The policy does not depend on the chosen route. Its domestic DNS endpoint feeds both the DNS
    // hosts entry and the servers list below.
    TrafficRoutingPolicy policy = TrafficPolicyParserKt.parseTrafficPolicy(profileJson);
    TrafficDnsEndpoint domesticDns = policy.domesticDns;
    String domesticDnsUrl = domesticDns.url;
    // Validation still runs on the matched key, because matching alone does not check which
    // characters it holds.
    String selectedKey = readValidatedString(route, "route_key", routeKeyPattern);
    String address = readValidatedString(route, "address", hostPattern);
    // getInt throws JSONException for a missing or non-numeric port. The range check keeps 1 to
    // 65535, so both 0 and 65536 fail.
    int port = route.getInt("port");
    if (!(1 <= port && port < 65536)) {
      Log.error("profile_route_port_invalid");
      return null;
    }

    String userId = readValidatedString(route, "user_id", routeKeyPattern);
    String publicKey = readValidatedString(route, "public_key", routeKeyPattern);
    String serverName = readValidatedString(route, "server_name", hostPattern);
    String shortId = route.optString("short_id", "");
    shortId.getClass();
    if (!shortIdPattern.matches(shortId)) {
      Log.error("profile_route_short_id_invalid");
      return null;
    }

    // fingerprint has a default and must be one of four listed values; anything else fails with
    // profile_route_fingerprint_invalid.
    String fingerprint = route.optString("fingerprint", "chrome");
    if (!ListUtils.listOf(new String[]{"chrome", "firefox", "safari", "edge"}).contains(fingerprint)) {
      Log.error("profile_route_fingerprint_invalid");
      return null;
    }

    String network = route.optString("network", "raw");
    if (!ListUtils.listOf(new String[]{"raw", "grpc"}).contains(network)) {
      Log.error("profile_route_network_invalid");
      return null;
    }

    // The default flow depends on the network: raw gets xtls-rprx-vision and grpc gets an empty
    // string, so leaving out flow always passes the check below.
    String flow = route.optString("flow", Strings.areEqual(network, "raw") ? "xtls-rprx-vision" : "");
    // raw needs the vision flow, grpc needs no flow
    if (!Strings.areEqual(network, "raw") || !Strings.areEqual(flow, "xtls-rprx-vision")) {
      // Control reaches here for raw with any other flow, or for grpc. Raw with a different flow
      // fails, and grpc fails unless its flow is empty.
      if (!Strings.areEqual(network, "grpc")) {
        Log.error("profile_route_flow_invalid");
        return null;
      }

      if (flow.length() != 0) {
        Log.error("profile_route_flow_invalid");
        return null;
      }
    }

    // service_name is required and validated only for grpc. For raw it stays null and is never
    // written.
    String serviceName = Strings.areEqual(network, "grpc") ? readValidatedString(route, "service_name", routeKeyPattern) : null;
    // grpc_multi_mode must be present and true; a missing flag defaults to false and fails.
    if (Strings.areEqual(network, "grpc") && !route.optBoolean("grpc_multi_mode", false)) {
      Log.error("profile_route_grpc_mode_invalid");
      return null;
    }

    // mir-tun is the inbound tag that the TUN rules from buildRouteRules match on.
    JSONObject inbound = new JSONObject().put("tag", "mir-tun").put("port", 0).put("protocol", "tun").put("settings", new JSONObject().put("name", "mir-tun").put("mtu", 1500));
    JSONObject user = new JSONObject().put("id", userId).put("encryption", "none");
    if (flow.length() > 0) {
      user.put("flow", flow);
    }

    // The route's public_key is written as the Reality password, and spiderX is fixed at a slash.
    JSONObject streamSettings = new JSONObject().put("network", network).put("security", "reality").put("realitySettings", new JSONObject().put("fingerprint", fingerprint).put("serverName", serverName).put("password", publicKey).put("shortId", shortId).put("spiderX", "/"));
    if (Strings.areEqual(network, "grpc")) {
      streamSettings.put("grpcSettings", new JSONObject().put("serviceName", serviceName).put("multiMode", true));
    }

    // This outbound must stay first in outbounds, because buildProbeConfig reads index 0 of each
    // built config to get a candidate's outbound.
    JSONObject outbound = new JSONObject().put("tag", "mir-selected-route").put("protocol", "vless").put("settings", new JSONObject().put("vnext", new JSONArray().put(new JSONObject().put("address", address).put("port", port).put("users", new JSONArray().put(user))))).put("streamSettings", streamSettings);
    // The descriptor reaches the runtime as a string environment value. The asset directory is
    // added only when one is given.
    JSONObject env = new JSONObject().put("xray.tun.fd", String.valueOf(tunFd));
    if (assetDirectory != null) {
      env.put("xray.location.asset", assetDirectory);
    }

    // The hosts entry maps the domestic DNS URL's host to its bootstrap address, so that server is
    // reached without a prior lookup. Direct-list domains are tied to the domestic server with
    // skipFallback, and the remote DNS URL follows as a second server.
    JSONObject config = new JSONObject().put("env", env).put("log", new JSONObject().put("loglevel", "none")).put("dns", new JSONObject().put("hosts", new JSONObject().put(new URI(domesticDnsUrl).getHost(), new JSONArray().put(domesticDns.bootstrap))).put("servers", new JSONArray().put(new JSONObject().put("address", domesticDnsUrl).put("domains", new JSONArray(policy.direct.domains)).put("skipFallback", true)).put(policy.remoteDns.url)).put("queryStrategy", "UseIP").put("tag", "mir-dns"));
    JSONObject routing = new JSONObject();
    TrafficPolicyParserKt.parseTrafficPolicy(profileJson);
    // Outbound order is selected route, direct, DNS, block. These tags match the ones used in
    // buildRouteRules and looked up by findOutboundByTag.
    JSONObject runtime = config.put("routing", routing.put("domainStrategy", "IPIfNonMatch").put("rules", new JSONArray(buildRouteRules(profileJson, "mir-selected-route")))).put("inbounds", new JSONArray().put(inbound)).put("outbounds", new JSONArray().put(outbound).put(new JSONObject().put("tag", "mir-direct").put("protocol", "freedom").put("settings", new JSONObject().put("domainStrategy", "UseIP"))).put(new JSONObject().put("tag", "mir-dns-out").put("protocol", "dns").put("settings", new JSONObject().put("rules", new JSONArray().put(new JSONObject().put("action", "hijack"))))).put(new JSONObject().put("tag", "mir-block").put("protocol", "blackhole")));
    // The selected key returned here is the validated route_key.
    return new BuiltXrayConfig(Objects.requireNonNull(runtime.toString()), selectedKey);
  }

  /**
   * Accepts 1 to 20 candidates, probe ports in 1024..65535, and a password matching
   * routeKeyPattern. Otherwise it fails with the code. Checked exceptions are rethrown
   * unchecked.
   */
  public static String buildProbeConfig(String profileJson, int tunFd, Map candidatePorts, String password, String selectedRouteKey, String assetDirectory) {
    try {
      // The map and the password are null-checked before any size or pattern check.
      candidatePorts.getClass();
      password.getClass();
      // Between 1 and 20 candidates are accepted. An empty map and a 21-entry map both fail with
      // route_race_size_invalid.
      if (candidatePorts.isEmpty() || candidatePorts.size() > 20) {
        Log.error("route_race_size_invalid");
        return null;
      }

      if (!routeKeyPattern.matches(password)) {
        Log.error("probe_password_invalid");
        return null;
      }

      // A base config is built from the first key in the map's iteration order. Its inbounds, DNS
      // section and outbounds are then reshaped for probing.
      String defaultRouteKey = (String) CommonUtils.first(candidatePorts.keySet());
      JSONObject runtime = new JSONObject(buildTunConfig(profileJson, tunFd, defaultRouteKey, assetDirectory).json);
      JSONObject dns = runtime.getJSONObject("dns");
      // DNS is held aside and put back only inside the loop, when the candidate equal to
      // selectedRouteKey is reached.
      runtime.remove("dns");
      JSONArray outbounds = runtime.getJSONArray("outbounds");
      // The new outbound list starts with the block outbound. Direct and DNS outbounds are added
      // only together with the selected candidate.
      JSONArray sourceOutbounds = new JSONArray().put(new JSONObject().put("tag", "mir-block").put("protocol", "blackhole"));
      JSONArray inbounds = runtime.getJSONArray("inbounds");
      JSONArray rules = new JSONArray();
      Iterator iterator = candidatePorts.entrySet().iterator();
      int count = 0;

      while (iterator.hasNext()) {
        Object element = iterator.next();
        // count is the zero-based candidate index used in tags; the negative check catches int
        // overflow once it wraps.
        int nextCount = count + 1;
        if (count < 0) {
          throw new ArithmeticException("Index overflow has happened.");
        }

        Map.Entry entry = (Map.Entry) element;
        String routeKey = (String) entry.getKey();
        int candidatePort = ((Number) entry.getValue()).intValue();
        // Probe ports must be unprivileged: 1023 fails, while 1024 through 65535 pass.
        if (1024 > candidatePort || candidatePort >= 65536) {
          Log.error("probe_port_invalid");
          return null;
        }

        // Each candidate goes through a full buildTunConfig run, so every route check applies to
        // it. Only outbound 0, the selected-route outbound, is kept.
        JSONObject candidateOutbound = new JSONObject(buildTunConfig(profileJson, tunFd, routeKey, assetDirectory).json).getJSONArray("outbounds").getJSONObject(0);
        // With three candidates the tags are mir-candidate-0, -1 and -2, paired with inbounds
        // mir-probe-0 to mir-probe-2.
        String candidateTag = "mir-candidate-" + count;
        candidateOutbound.put("tag", candidateTag);
        sourceOutbounds.put(candidateOutbound);
        // local SOCKS inbound per candidate, routed only to that candidate
        inbounds.put(new JSONObject().put("tag", "mir-probe-" + count).put("listen", "127.0.0.1").put("port", candidatePort).put("protocol", "socks").put("settings", new JSONObject().put("auth", "password").put("udp", false).put("accounts", new JSONArray().put(new JSONObject().put("user", "probe").put("pass", password)))));
        rules.put(new JSONObject().put("type", "field").put("inboundTag", new JSONArray().put("mir-probe-" + count)).put("outboundTag", candidateTag));
        // Only the candidate matching selectedRouteKey also gets DNS and the direct and DNS
        // outbounds. It also gets the full rule set from buildRouteRules, with its own tag as the
        // proxy target.
        if (Strings.areEqual(selectedRouteKey, routeKey)) {
          runtime.put("dns", dns);
          // These entries come from the base config's outbounds; findOutboundByTag throws
          // NoSuchElementException if a tag is absent.
          sourceOutbounds.put(findOutboundByTag(outbounds, "mir-direct"));
          sourceOutbounds.put(findOutboundByTag(outbounds, "mir-dns-out"));
          ArrayList routeRules = buildRouteRules(profileJson, candidateTag);
          int size = routeRules.size();
          int ruleIndex = 0;

          while (ruleIndex < size) {
            Object rule = routeRules.get(ruleIndex);
            ruleIndex++;
            rules.put((JSONObject) rule);
          }
        }

        count = nextCount;
      }

      // A null selectedRouteKey yields a config with no DNS and no TUN rules. A key that is not
      // among the candidates fails with selected_route_missing.
      if (selectedRouteKey != null && !candidatePorts.containsKey(selectedRouteKey)) {
        Log.error("selected_route_missing");
        return null;
      }

      // The base config's inbounds keep their mir-tun entry, and the probe SOCKS inbounds are
      // appended after it.
      runtime.put("outbounds", sourceOutbounds).put("inbounds", inbounds);
      // Routing is replaced wholesale with domain strategy AsIs and the combined probe and TUN
      // rules.
      runtime.put("routing", new JSONObject().put("domainStrategy", "AsIs").put("rules", rules));
      String result = runtime.toString();
      result.getClass();
      return result;
    } catch (Throwable t) {
      // Checked exceptions such as JSONException and URISyntaxException leave the method through
      // sneakyThrow without being declared.
      throw sneakyThrow(t);
    }
  }

  /**
   * Linear scan that returns the first outbound whose tag equals the given one; getString throws
   * if an entry has no tag.
   */
  public static final JSONObject findOutboundByTag(JSONArray outbounds, String tag) throws JSONException {
    Iterable indices = Strings.until(0, outbounds.length());
    for (Number index : (Iterable<Number>) indices) {
      JSONObject outbound = outbounds.getJSONObject(index.intValue());
      if (Strings.areEqual(outbound.getString("tag"), tag)) {
        return outbound;
      }
    }

    throw new NoSuchElementException("Sequence contains no element matching the predicate.");
  }

  // bit 16 drops selectedRouteKey, bit 32 drops assetDirectory
  public static String buildProbeConfig(String profileJson, int tunFd, Map candidatePorts, String password, String selectedRouteKey, String assetDirectory, int defaultsMask) {
    // A mask of 48, for example, sets both bits and clears both values; any other bits are
    // ignored.
    if ((defaultsMask & 16) != 0) {
      selectedRouteKey = null;
    }

    if ((defaultsMask & 32) != 0) {
      assetDirectory = null;
    }

    return buildProbeConfig(profileJson, tunFd, candidatePorts, password, selectedRouteKey, assetDirectory);
  }

  /**
   * Reads an optional int in 0..max and uses defaultValue when the key is absent. With max 10, a
   * stored 11 or -1 fails with profile_route_field_invalid, and so does an out-of-range default.
   */
  public static int readBoundedInt(JSONObject object, String key, int defaultValue, int max) throws JSONException {
    int value = defaultValue;
    if (object.has(key)) {
      value = object.getInt(key);
    }

    if (value >= 0 && value <= max) {
      return value;
    }

    Log.error("profile_route_field_invalid");
    return 0;
  }

  /**
   * Lists the routes of a profile that survive a filter and a mapping held in the converters. The
   * routes array must hold 1 to 32 entries.
   */
  public static List<RouteCandidate> parseRoutes(String profileJson) {
    try {
      JSONArray routes = new JSONObject(profileJson).getJSONArray("routes");
      int length = routes.length();
      // The bounds are 1 through 32 routes, so 0 or 33 fail with profile_routes_invalid.
      if (1 <= length && length < 33) {
        IntRange indices = Strings.until(0, routes.length());
        IterableWrapper indexSequence = new IterableWrapper(0, indices);
        CallbackFunction getRoute = new CallbackFunction(1, routes, JSONArray.class, "getJSONObject", "getJSONObject(I)Lorg/json/JSONObject;", 5);
        // The sequence is lazy: each index becomes its JSON object through the getJSONObject
        // callback, then is filtered and mapped. Nothing runs until toList collects it.
        MappedIterable routeObjects = new MappedIterable(indexSequence, getRoute, 2);
        ValueConverter routeFilter = new ValueConverter(9);
        LazyIterable filteredRoutes = new LazyIterable(routeObjects, true, routeFilter);
        ValueConverter routeMapper = new ValueConverter(10);
        List list = SequenceUtils.toList(new MappedIterable(filteredRoutes, routeMapper, 2));
        // Fails when no route survives the filter.
        if (!list.isEmpty()) {
          return list;
        }

        Log.error("profile_route_unsupported");
        return null;
      }

      Log.error("profile_routes_invalid");
      return null;
    } catch (Throwable t) {
      throw sneakyThrow(t);
    }
  }

  /**
   * getString throws when the key is missing. A value that fails the pattern ends in
   * IllegalStateException("profile_route_field_invalid").
   */
  public static String readValidatedString(JSONObject object, String key, RegexMatcher pattern) throws JSONException {
    String value = object.getString(key);
    if (pattern.matches(value)) {
      return value;
    }

    Log.error("profile_route_field_invalid");
    return null;
  }

  /**
   * Rules are appended in a fixed order. First comes TUN port-53 traffic to the DNS outbound.
   * Next, DNS-resolver traffic for the domestic server goes direct and other resolver traffic goes
   * to outboundTag. Then come the block, proxy and direct lists, and finally a catch-all for
   * mir-tun.
   */
  public static ArrayList buildRouteRules(String profileJson, String outboundTag) throws URISyntaxException, JSONException {
    TrafficRoutingPolicy policy = TrafficPolicyParserKt.parseTrafficPolicy(profileJson);
    ArrayList rules = new ArrayList<>();
    rules.add(new JSONObject().put("type", "field").put("inboundTag", new JSONArray().put("mir-tun")).put("network", "udp,tcp").put("port", "53").put("outboundTag", "mir-dns-out"));
    TrafficDnsEndpoint domesticDns = policy.domesticDns;
    // The domestic DNS host and its bootstrap IP go direct, so the resolver for direct domains is
    // reached without the proxy.
    rules.add(new JSONObject().put("type", "field").put("inboundTag", new JSONArray().put("mir-dns")).put("domain", new JSONArray().put("full:" + new URI(domesticDns.url).getHost())).put("outboundTag", "mir-direct"));
    rules.add(new JSONObject().put("type", "field").put("inboundTag", new JSONArray().put("mir-dns")).put("ip", new JSONArray().put(domesticDns.bootstrap)).put("outboundTag", "mir-direct"));
    rules.add(new JSONObject().put("type", "field").put("inboundTag", new JSONArray().put("mir-dns")).put("outboundTag", outboundTag));
    // Block entries are added before proxy and direct ones, so a domain listed in both block and
    // direct appears first under block.
    addRuleSetRules(rules, policy.block, "mir-block");
    addRuleSetRules(rules, policy.proxy, outboundTag);
    addRuleSetRules(rules, policy.direct, "mir-direct");
    // The catch-all sends the remaining TUN traffic to outboundTag and sits last, so every
    // narrower rule comes before it.
    rules.add(new JSONObject().put("type", "field").put("inboundTag", new JSONArray().put("mir-tun")).put("outboundTag", outboundTag));
    return rules;
  }

  /**
   * Adds zero, one or two rules for one policy action, both limited to the mir-tun inbound: a
   * domain rule if it has domains, then an IP rule if it has IPs. Two domains and no IPs, for
   * example, add a single domain rule.
   */
  public static final void addRuleSetRules(ArrayList rules, TrafficRouteAction action, String outboundTag) throws JSONException {
    Collection domains = action.domains;
    Collection ips = action.ips;
    if (!domains.isEmpty()) {
      rules.add(new JSONObject().put("type", "field").put("inboundTag", new JSONArray().put("mir-tun")).put("domain", new JSONArray(domains)).put("outboundTag", outboundTag));
    }

    if (!ips.isEmpty()) {
      rules.add(new JSONObject().put("type", "field").put("inboundTag", new JSONArray().put("mir-tun")).put("ip", new JSONArray(ips)).put("outboundTag", outboundTag));
    }
  }

  // rethrows checked exceptions without declaring them
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    // T is inferred as RuntimeException at the call sites, so no throws clause is needed.
    // Returning RuntimeException lets callers write throw sneakyThrow(t).
    throw (T) thrown;
  }
}
