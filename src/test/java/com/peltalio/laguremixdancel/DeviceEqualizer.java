package com.peltalio.laguremixdancel;

import android.media.audiofx.Equalizer;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowEqualizer;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Optional;

/**
 * The device's part (as AppHost): the device's equalizer, five bands of +-15 dB (Robolectric's own
 * answers only the band count). src/test/resources/robolectric.properties applies it to every run.
 */
@Implements(Equalizer.class)
public class DeviceEqualizer extends ShadowEqualizer {
    @Override
    protected Optional<ByteBuffer> getDefaultParameter(ByteBuffer param) {
        // The byte order is set on a duplicate, so the caller's buffer keeps its own order.
        // Absolute reads leave its position alone.
        ByteBuffer in = param.duplicate().order(ByteOrder.nativeOrder());
        ByteBuffer value = ByteBuffer.allocate(4).order(ByteOrder.nativeOrder());
        switch (in.getInt(0)) {
            case Equalizer.PARAM_LEVEL_RANGE:
                // Millibels: -1500..1500 is the +-15 dB range.
                value.putShort((short) -1500).putShort((short) 1500);
                break;
            case Equalizer.PARAM_BAND_LEVEL:
                value.putShort((short) 0);
                break;
            case Equalizer.PARAM_CENTER_FREQ:
                // Each band is four times the last, in milliHertz. Band 0 gives 60000 (60 Hz), and
                // band 4 gives 60000 << 8 = 15360000 (15.36 kHz).
                value.putInt(60000 << (2 * in.getInt(4)));
                break;
            default:
                return super.getDefaultParameter(param);
        }
        // Flip so the reader gets exactly the bytes written: 4 for the range or frequency, 2 for a
        // band level.
        value.flip();
        return Optional.of(value);
    }
}
