package nfc.pace;

import android.nfc.Tag;
import android.nfc.tech.IsoDep;
import android.nfc.tech.TagTechnology;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowIsoDep;

import java.io.IOException;

import standin.SmartCard;

/**
 * The NFC link to a card stand-in: IsoDep hands each command to the card held to the phone (Robolectric's
 * own IsoDep only replays canned answers). Closing the link reconnects the tag, which resets the card, as
 * Android does.
 */
@Implements(IsoDep.class)
public class CardIsoDep extends ShadowIsoDep {

    private static SmartCard card;

    /** An ISO-DEP tag for the card, as the phone's NFC controller discovers it. */
    public static Tag tag(SmartCard card) {
        CardIsoDep.card = card;
        card.reset();
        return Tag.createMockTag(new byte[]{0x08, 0x01, 0x02, 0x03}, new int[]{TagTechnology.ISO_DEP},
                new Bundle[]{new Bundle()}, 1L);
    }

    @Override
    @Implementation
    protected byte[] transceive(byte[] data) throws IOException {
        if (!isConnected()) {
            throw new IOException("Tag is not connected");
        }
        return card.transmit(data);
    }

    @Override
    @Implementation
    protected void close() {
        super.close();
        card.reset();
    }
}
