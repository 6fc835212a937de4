package de.selvodor.empire.gui;

import java.io.IOException;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.concurrent.atomic.AtomicInteger;

import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Clip;
import javax.sound.sampled.Line;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.spi.MixerProvider;

/**
 * Test helper: a stand-in audio device for the machines without one, found by Java Sound through
 * META-INF/services of the test classes. Its one mixer gives clips that keep the audio they are opened with and
 * count how often they are started; nothing is played.
 */
public class StandInAudio extends MixerProvider {

	/** How often a clip was started. */
	static final AtomicInteger STARTS = new AtomicInteger();

	private static final Mixer.Info INFO = new Mixer.Info("StandInAudio", "test", "stand-in", "1") {
	};

	@Override
	public Mixer.Info[] getMixerInfo() {
		return new Mixer.Info[] { INFO };
	}

	@Override
	public Mixer getMixer(Mixer.Info info) {
		return (Mixer) Proxy.newProxyInstance(Mixer.class.getClassLoader(), new Class<?>[] { Mixer.class },
				(proxy, m, args) -> switch (m.getName()) {
				case "getMixerInfo" -> INFO;
				case "isLineSupported" -> Clip.class == ((Line.Info) args[0]).getLineClass();
				case "getLine" -> Proxy.newProxyInstance(Clip.class.getClassLoader(), new Class<?>[] { Clip.class },
						new StandInClip());
				case "getMaxLines" -> AudioSystem.NOT_SPECIFIED;
				default -> StandInClip.nothing(proxy, m, args);
				});
	}

	/** The audio a clip of this device was opened with. */
	static StandInClip data(Clip clip) {
		return (StandInClip) Proxy.getInvocationHandler(clip);
	}

	/** A clip that keeps the audio it is opened with and plays nothing. */
	static class StandInClip implements InvocationHandler {
		byte[] pcm;
		int opens;

		@Override
		public Object invoke(Object proxy, Method m, Object[] args) throws IOException {
			if ("open".equals(m.getName()) && null != args && args[0] instanceof AudioInputStream) {
				pcm = ((AudioInputStream) args[0]).readAllBytes();
				opens++;
				return null;
			}
			if ("start".equals(m.getName())) {
				STARTS.incrementAndGet();
			}
			return nothing(proxy, m, args);
		}

		static Object nothing(Object proxy, Method m, Object[] args) {
			switch (m.getName()) {
			case "equals":
				return proxy == args[0];
			case "hashCode":
				return System.identityHashCode(proxy);
			case "toString":
				return "stand-in";
			}
			Class<?> type = m.getReturnType();
			if (boolean.class == type) {
				return false;
			}
			if (int.class == type) {
				return 0;
			}
			if (long.class == type) {
				return 0L;
			}
			if (float.class == type) {
				return 0f;
			}
			return null;
		}
	}
}
