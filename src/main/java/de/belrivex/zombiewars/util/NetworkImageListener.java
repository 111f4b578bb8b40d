/*
 * Passed to ICallback.getNetworkImage; success receives the image data as bytes.
 */
package de.belrivex.zombiewars.util;

public interface NetworkImageListener {

	void success(byte[] value);

}
