/*
 * Turns a JSONObject into the result of posting it to the activation exchange endpoint through the
 * held PairingClient; both kind branches send the same request.
 */
package unnamed;

import org.json.JSONObject;

public final class ActivationExchanger implements Mapper {

	public final int kind;

	public final PairingClient client;

	public ActivationExchanger (PairingClient client, int kind) {
		this.kind = kind;
		this.client = client;
	}

	@Override
	public final Object apply (Object input) {
		JSONObject json = (JSONObject) input;
		switch (kind) {
			case 0:
				// getClass() makes a null input throw NullPointerException before anything is
				// posted.
				json.getClass();
				return client.postJson("/v1/activation/exchange", json);
			default:
				json.getClass();
				return client.postJson("/v1/activation/exchange", json);
		}
	}
}
