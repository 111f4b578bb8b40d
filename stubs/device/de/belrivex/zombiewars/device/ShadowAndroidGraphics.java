/*
 * Part of the device stand-in: the GPU check. libGDX asks EGL whether the GPU speaks GL ES 2.0;
 * there is no EGL on this host, and the stand-in GPU (Gpu) does, so the answer is yes.
 */
package de.belrivex.zombiewars.device;

import com.badlogic.gdx.backends.android.AndroidGraphics;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(AndroidGraphics.class)
public class ShadowAndroidGraphics {

	@Implementation
	protected boolean checkGL20() {
		return true;
	}
}
