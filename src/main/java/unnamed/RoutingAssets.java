/*
 * Keeps the two routing data files, geoip.dat and geosite.dat, in an app-private directory, each
 * matching the size and SHA-256 given by a parsed traffic policy. prepareAssetDirectory parses the
 * policy and calls installAsset for each file. installAsset skips a file that already matches.
 * Otherwise it fills a ".new" sibling from the packaged copy or through downloadAsset, checks it
 * with matchesAsset and moves it over the current file. downloadAsset accepts only HTTPS URLs of
 * fixed shapes, follows a bounded number of redirects and caps the body size. The class also
 * builds route observation JSON, checks a version reply and hashes bytes.
 */
package unnamed;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Instant;
import java.util.Arrays;
import java.util.UUID;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

public final class RoutingAssets {
	/**
	 * Returns the absolute directory path only after both files are in place; any parse, I/O,
	 * download or hash failure propagates instead.
	 */
	public synchronized String prepareAssetDirectory(Context context0, String policyJson) throws IOException, IllegalAccessException, InvocationTargetException, URISyntaxException, NoSuchAlgorithmException, JSONException {
		TrafficRoutingPolicy policy = TrafficPolicyParserKt.parseTrafficPolicy(policyJson);
		File assets = new File(context0.getFilesDir(), "routing-assets");
		// exists() is checked first because mkdirs() returns false for a directory that is already
		// there.
		if (!assets.exists() && !assets.mkdirs()) throw new IllegalArgumentException("traffic_assets_directory_failed");
		NetworkSelector nw1 = new NetworkSelector(context0);
		// The last argument is the hash of the packaged copy; a policy naming that same hash gets
		// the file from app assets instead of the network.
		installAsset(context0, nw1, assets, "geoip.dat", policy.geoip, "ca55c105d274b55e1f047bc69dba1749180b7f22ad833662c267b7ea942020a7");
		installAsset(context0, nw1, assets, "geosite.dat", policy.geosite, "679ca63f0d7767ada2696e606168c5b766268db81eae1f6d952b86e3610069e1");
		String s = assets.getAbsolutePath();
		return s;
	}

	/**
	 * Writes to a ".new" sibling and moves it only once verified, so the current file is replaced
	 * only by a complete, matching one; on any failure the sibling is deleted and the error
	 * rethrown.
	 */
	public static void installAsset(Context context0, NetworkSelector nw, File assets, String s, TrafficRoutingAsset target, String s2) throws IOException, IllegalAccessException, InvocationTargetException, URISyntaxException, NoSuchAlgorithmException {
		File current = new File(assets, s);
		if (matchesAsset(current, target)) return;
		File next = new File(assets, s + ".new");
		try {
			// Clears a leftover sibling from an earlier attempt; errors from the delete are
			// ignored.
			next.delete();
		} catch (Throwable throwable2) {
		}
		try {
			if (target.sha256.equals(s2)) {
				// The packaged copy has the expected hash, so it is copied instead of downloaded.
				InputStream is = context0.getAssets().open("routing/" + s);
				try {
					FileOutputStream fall = new FileOutputStream(next);
					try {
						final long DEFAULT_BUFFER_SIZE = 8 * 1024;

						byte[] buffer = new byte[(int)DEFAULT_BUFFER_SIZE];
						int c;
						while((c = is.read(buffer)) >= 0) {
							fall.write(buffer, 0, c);
						}
					} catch (Throwable outputError) {
						// closeFinally closes the stream while the original error is rethrown, so
						// the output is closed before the input on every path.
						CommonUtils.closeFinally(fall, outputError);
						throw outputError;
					}
					fall.close();
				} catch (Throwable inputError) {
					CommonUtils.closeFinally(is, inputError);
					throw inputError;
				}
				is.close();
			} else {
				downloadAsset(nw, target.url, next);
			}
			// The packaged copy is checked too, so a size or hash mismatch aborts before the
			// current file is touched.
			if (!matchesAsset(next, target)) throw new IllegalArgumentException("traffic_asset_hash_mismatch");
			try {
				// An atomic move is tried first; if the file system refuses it, a plain replacing
				// move is used instead.
				Path path = Files.move(next.toPath(), current.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
			} catch (Throwable e2) {
				Path path = Files.move(next.toPath(), current.toPath(), StandardCopyOption.REPLACE_EXISTING);
			}
		} catch (Throwable throwable1) {
			try {
				next.delete();
			} catch (Throwable e) {
			}
			throw throwable1;
		}
		try {
			// After a successful move the sibling normally no longer exists, so this delete
			// usually finds nothing.
			next.delete();
		} catch (Throwable e3) {
		}
	}

	public static void downloadAsset(NetworkSelector nw, String s, File destination) throws IOException, IllegalAccessException, InvocationTargetException, URISyntaxException {
		URL current = new URL(s);
		int redirect = 0;
		// The throw at the end of the loop fires before this condition fails: a fourth redirect
		// response raises an error, so at most four requests are made.
		while (redirect < 4) {
			boolean followedRedirect = redirect > 0;
			// Every hop, including the first, must be https with no user info, fragment or
			// explicit port.
			URI uri = new URI(current.toString());
			// github.com must point at a release download; the asset host is only accepted after a redirect.
			if (!(CommonUtils.areEqual(uri.getScheme(), "https") && uri.getUserInfo() == null && uri.getFragment() == null && uri.getPort() == -1
					&& (CommonUtils.areEqual(uri.getHost(), "github.com")
						? uri.getRawQuery() == null && TRAFFIC_RELEASE_PATH_RE.matcher(uri.getPath()).matches()
						: followedRedirect && CommonUtils.areEqual(uri.getHost(), "release-assets.githubusercontent.com") && !uri.getPath().isEmpty() && uri.getRawQuery() != null && !uri.getRawQuery().isEmpty()))) {
				Preconditions.throwIllegalArgument("Failed requirement.");
				return;
			}
			HttpsURLConnection con = nw.openControlConnection(current);
			// Redirects are handled by this loop so each Location is checked against the URL rules
			// before it is requested.
			con.setInstanceFollowRedirects(false);
			// Times out after 10 s to connect and 20 s between reads.
			con.setConnectTimeout(10_000);
			con.setReadTimeout(20_000);
			con.setRequestMethod("GET");
			con.setRequestProperty("Accept", "application/octet-stream");
			con.setRequestProperty("User-Agent", "MIR-VPN-routing/1");
			try {
				int code = con.getResponseCode();
				// Only these five codes are followed; any other status except 200 fails.
				if (CommonUtils.setOf(new Integer[]{301, 302, 303, 307, 308}).contains(code)) {
					String header = con.getHeaderField("Location");
					if (header == null) throw new IllegalStateException("traffic_asset_redirect_invalid");
					// Location is resolved against the current URL, so a relative header also
					// works; it is validated on the next pass.
					current = new URL(current, header);
				}
				else {
					if (code != 200) throw new IllegalStateException("traffic_asset_download_failed");
					InputStream is = con.getInputStream();
					try {
						FileOutputStream fall = new FileOutputStream(destination);
						try {
							final long DEFAULT_BUFFER_SIZE = 16 * 1024;
							long byteCount = 0;
							byte[] buffer = new byte[(int)DEFAULT_BUFFER_SIZE];
							int c;
							while((c = is.read(buffer)) >= 0) {
								byteCount += c;
								// The total is checked before writing, so the read that passes
								// 2,000,000 bytes is never written; installAsset then deletes the
								// partial file.
								if (byteCount > 2_000_000) throw new IllegalArgumentException("traffic_asset_too_large");
								fall.write(buffer, 0, c);
							}
						} catch (Throwable outputError) {
							CommonUtils.closeFinally(fall, outputError);
							throw outputError;
						}
						fall.close();
					} catch (Throwable inputError) {
						CommonUtils.closeFinally(is, inputError);
						throw inputError;
					}
					is.close();
					// A successful body ends the loop without counting a redirect; the finally
					// block still disconnects.
					break;
				}
			} finally {
				con.disconnect();
			}
			redirect++;
			if (redirect == TRAFFIC_MAX_REDIRECTS) throw new IllegalStateException("traffic_asset_redirect_invalid");
		}
	}

	/**
	 * Allows a tag of 1 to 64 characters from [0-9A-Za-z._-]; the repository part and the file
	 * name are matched independently.
	 */
	private static final Pattern TRAFFIC_RELEASE_PATH_RE =
		Pattern.compile("^/example-owner/simple-ru-(geoip|geosite)/releases/download/" +
		"[0-9A-Za-z._-]{1,64}/(geoip|geosite)\\.dat$");
	private static final int TRAFFIC_MAX_REDIRECTS = 4;

	/**
	 * True only when "success" is true and data.version equals this exact string; malformed JSON
	 * or a missing field yields false.
	 */
	public static boolean isCompatibleVersion(String s) {
		boolean z;
		try {
			JSONObject obj = new JSONObject(s);
			z = obj.optBoolean("success", false) && CommonUtils.areEqual(obj.getJSONObject("data").getString("version"), "26.9.9");
		} catch (Throwable th) {
			z = Boolean.valueOf(false);
		}
		return z;
	}

	public static boolean matchesAsset(File f, TrafficRoutingAsset trafficRoutingAsset) throws IOException, IllegalAccessException, InvocationTargetException, NoSuchAlgorithmException {
		// The length is checked first, so a missing or wrong-sized file returns false without
		// being hashed.
		if (!(f.isFile() && f.length() == trafficRoutingAsset.byteCount)) return false;
		MessageDigest messageDigest = MessageDigest.getInstance("SHA-256");
		FileInputStream fi = new FileInputStream(f);
		try {
			int size = 16 * 1024;
			byte[] buffer = new byte[size];
			int  count = 0;
			while ((count = fi.read(buffer)) >= 0) {
				messageDigest.update(buffer, 0, count);
			}
		} catch (Throwable readError) {
			CommonUtils.closeFinally(fi, readError);
			throw readError;
		}
		fi.close();
		byte[] digestBytes = messageDigest.digest();
		StringBuilder sb1 = new StringBuilder();
		String prefix = "";
		sb1.append(prefix);
		int i = 0;
		for (byte b2: digestBytes) {
			if (++i > 1) sb1.append(prefix);
			String value0 = "%02x";
			// "%02x" gives two lowercase digits per byte, for example -1 becomes "ff" and 10
			// becomes "0a", so the hex is 64 characters with no separators; the comparison is
			// case-sensitive.
			String formatted0 = String.format(value0, Arrays.copyOf(new Object[]{Byte.valueOf(b2)}, 1));
			sb1.append(formatted0);
		}
		sb1.append(prefix);
		String value1 = sb1.toString();
		return value1.equals(trafficRoutingAsset.sha256);
	}
	public static JSONObject buildObservation(long profileSequence, String networkEpoch, Integer activeRank, RouteProbeSummary summary, boolean underlayAvailable, Instant observedAt) throws JSONException {
		String eventId = newIdWithoutDashes();
		// Requires a positive sequence, an epoch of 32 lowercase hex digits and a rank that is
		// null or from 0 to 2; the generated id must also be 32 hex digits.
		if (profileSequence <= 0L || !Pattern.compile("[0-9a-f]{32}").matcher(networkEpoch).matches() || !Pattern.compile("[0-9a-f]{32}").matcher(eventId).matches() || activeRank != null && (activeRank < 0 || activeRank > 2)) {
			Preconditions.throwIllegalArgument("Failed requirement.");
			return null;
		}
		JSONObject jSONObject = new JSONObject().put("schema", "mir-route-observation/v1").put("event_id", eventId).put("network_epoch", networkEpoch).put("profile_sequence", profileSequence).put("observed_at", observedAt.toString()).put("preferred_rank", 0);
		// A null rank is stored as JSON null, so the "active_rank" key is always present.
		Object activeRankValue = activeRank == null ? JSONObject.NULL : activeRank;
		jSONObject.put("active_rank", activeRankValue).put("controls_attempted", summary.attempted).put("controls_passed", summary.passed).put("underlay_available", underlayAvailable);
		return jSONObject;
	}
	/**
	 * Removes every "-" from a random UUID string; its 36 characters lose 4 dashes, leaving 32
	 * lowercase hex digits.
	 */
	public static String newIdWithoutDashes() {
		String id = UUID.randomUUID().toString();
		String pattern = "-";
		int idex = StringSearchKt.indexOf(id, pattern, 0);
		if (idex < 0) return id;
		StringBuilder sb = new StringBuilder(id.length() - pattern.length());
		int prev = 0;
		int next = idex;
		do {
			sb.append(id, prev, next);
			sb.append("");
			prev = next + 1;
			next = StringSearchKt.indexOf(id, pattern, prev);
		} while (next >= 0);
		sb.append(id, prev, id.length());
		String res = sb.toString();
		return res;
	}
	public static final String sha256Hex(byte[] bytesUTF8) throws IOException, NoSuchAlgorithmException {
		MessageDigest messageDigest = MessageDigest.getInstance("SHA-256");
		byte[] digest = messageDigest.digest(bytesUTF8);
		// The digest of the given bytes is passed to ByteUtils.formatBytes for its string form.
		String res = ByteUtils.formatBytes(digest, new ValueConverter(6));
		return res;
	}

	/**
	 * Two separate instances, so the synchronized method locks only the one it is called on.
	 */
	public static final RoutingAssets INSTANCE;
	public static final RoutingAssets DEFAULT;
	static {
		INSTANCE = new RoutingAssets();
		DEFAULT = new RoutingAssets();
	}
}
