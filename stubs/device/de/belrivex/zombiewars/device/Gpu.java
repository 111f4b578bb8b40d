/*
 * Part of the device stand-in: the GPU. It draws nothing; it answers every GL call the way a
 * working GL ES 2.0 driver would where libGDX checks the answer (compile and link succeed,
 * framebuffers are complete, each new object gets a new id), and 0 or nothing elsewhere.
 */
package de.belrivex.zombiewars.device;

import com.badlogic.gdx.graphics.GL20;

import java.lang.reflect.Proxy;
import java.nio.IntBuffer;
import java.util.concurrent.atomic.AtomicInteger;

import javax.microedition.khronos.opengles.GL10;

public final class Gpu {
	private static final AtomicInteger ids = new AtomicInteger(1);

	private Gpu() {
	}

	public static GL20 gl20() {
		return (GL20) create(GL20.class);
	}

	public static GL10 gl10() {
		return (GL10) create(GL10.class);
	}

	private static Object create(Class<?> type) {
		return Proxy.newProxyInstance(Gpu.class.getClassLoader(), new Class<?>[] { type }, (proxy, method, args) -> {
			String name = method.getName();
			Class<?> result = method.getReturnType();
			// Any other pname reads 0, and glGetIntegerv gives 4096 for every pname, whereas a
			// real driver answers each query with its own value.
			if (name.equals("glGetShaderiv") || name.equals("glGetProgramiv")) {
				int pname = (Integer) args[1];
				((IntBuffer) args[2]).put(0, pname == GL20.GL_COMPILE_STATUS || pname == GL20.GL_LINK_STATUS ? 1 : 0);
			} else if (name.equals("glGetIntegerv")) {
				((IntBuffer) args[1]).put(0, 4096);
			} else if (name.equals("glCheckFramebufferStatus")) {
				return GL20.GL_FRAMEBUFFER_COMPLETE;
			} else if (name.startsWith("glGen") && result == int.class || name.startsWith("glCreate")) {
				return ids.getAndIncrement();
			} else if (name.startsWith("glGen") && args != null && args.length == 2 && args[1] instanceof IntBuffer) {
				IntBuffer buffer = (IntBuffer) args[1];
				for (int i = 0; i < (Integer) args[0]; i++)
					buffer.put(buffer.position() + i, ids.getAndIncrement());
			} else if (name.equals("glGetString")) {
				// Extensions, vendor and renderer come back empty here, where a real driver fills
				// them in.
				return (Integer) args[0] == GL20.GL_VERSION ? "OpenGL ES 2.0" : "";
			} else if (result == String.class) {
				return "";
			} else if (name.equals("toString")) {
				return "Gpu";
			} else if (name.equals("hashCode")) {
				return System.identityHashCode(proxy);
			} else if (name.equals("equals")) {
				return proxy == args[0];
			}
			if (result == boolean.class)
				return false;
			if (result == float.class)
				return 0f;
			if (result == long.class)
				return 0L;
			if (result == int.class)
				return 0;
			return null;
		});
	}
}
