/*
 * A Java Sound mixer provider whose mixer and lines are proxies of one handler; write counts
 * frames and sleeps for their playing time but outputs nothing.
 */
import java.lang.reflect.Array;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.Line;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.SourceDataLine;
import javax.sound.sampled.spi.MixerProvider;

/**
 * Stand-in for the phone's sound device, which these machines lack: a Java Sound mixer whose
 * SourceDataLine takes what the MIDI synthesizer writes at the format's real-time rate and
 * discards it. Registered in META-INF/services; on the start command's and the tests' classpath,
 * never in the MIDlet JAR.
 */
public final class SilentMixerProvider extends MixerProvider {
    static final Mixer.Info INFO = new Mixer.Info("Silent", "stubs", "Discards the audio written to it", "1") { };
    static final Line.Info LINE = new DataLine.Info(SourceDataLine.class, new AudioFormat[0], 0, 1 << 20);
    static final Mixer MIXER = (Mixer) proxy(Mixer.class);

    public Mixer.Info[] getMixerInfo() {
        return new Mixer.Info[] { INFO };
    }

    public Mixer getMixer(Mixer.Info info) {
        if (info == null || info == INFO)
            return MIXER;
        throw new IllegalArgumentException("not this provider's mixer: " + info);
    }

    static Object proxy(Class type) {
        return Proxy.newProxyInstance(SilentMixerProvider.class.getClassLoader(), new Class[] { type }, new Handler());
    }

    static final class Handler implements InvocationHandler {
        AudioFormat format;
        int bufferSize = 4096;
        boolean open, running;
        long frames;

        public Object invoke(Object self, Method method, Object[] args) throws Throwable {
            String name = method.getName();
            if (name.equals("getMixerInfo"))
                return INFO;
            if (name.equals("isLineSupported"))
                return Boolean.valueOf(((Line.Info) args[0]).getLineClass() == SourceDataLine.class);
            if (name.equals("getLine"))
                return proxy(SourceDataLine.class);
            if (name.equals("getSourceLineInfo") && args == null)
                return new Line.Info[] { LINE };
            if (name.equals("getLineInfo"))
                return self instanceof Mixer ? new Line.Info(Mixer.class) : LINE;
            if (name.equals("getMaxLines"))
                return Integer.valueOf(-1);
            if (name.equals("open")) {
                if (args != null) {
                    format = (AudioFormat) args[0];
                    if (args.length > 1)
                        bufferSize = ((Integer) args[1]).intValue();
                }
                open = true;
                return null;
            }
            if (name.equals("close"))
                open = running = false;
            if (name.equals("isOpen"))
                return Boolean.valueOf(open);
            if (name.equals("start") || name.equals("stop"))
                running = name.equals("start");
            if (name.equals("isRunning") || name.equals("isActive"))
                return Boolean.valueOf(running);
            if (name.equals("getFormat"))
                return format;
            // Available always reports the whole buffer, unlike a real SourceDataLine, where it
            // shrinks while written data is queued.
            if (name.equals("getBufferSize") || name.equals("available"))
                return Integer.valueOf(bufferSize);
            if (name.equals("getFramePosition"))
                return Integer.valueOf((int) frames);
            if (name.equals("getLongFramePosition"))
                return Long.valueOf(frames);
            if (name.equals("getMicrosecondPosition"))
                return Long.valueOf((long) (frames * 1000000L / format.getFrameRate()));
            if (name.equals("write")) {
                int length = ((Integer) args[2]).intValue();
                int count = length / format.getFrameSize();
                frames += count;
                long nanos = (long) (count * 1e9 / format.getFrameRate());
                Thread.sleep(nanos / 1000000, (int) (nanos % 1000000));
                return Integer.valueOf(length);
            }
            if (name.equals("equals"))
                return Boolean.valueOf(self == args[0]);
            if (name.equals("hashCode"))
                return Integer.valueOf(System.identityHashCode(self));
            if (name.equals("toString"))
                return "silent line";
            // Unhandled calls such as drain return at once with empty or zero values, while a real
            // line's drain blocks until its queued data has played.
            Class type = method.getReturnType();
            if (type.isArray())
                return Array.newInstance(type.getComponentType(), 0);
            if (type == boolean.class)
                return Boolean.FALSE;
            if (type == int.class)
                return Integer.valueOf(0);
            if (type == long.class)
                return Long.valueOf(0);
            if (type == float.class)
                return Float.valueOf(-1);
            return null;
        }
    }
}
