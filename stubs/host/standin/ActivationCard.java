// Stand-in for a lock's activation card (a device, not rebuilt), seen by the phone as an ISO-DEP
// NFC tag: a Robolectric shadow of IsoDep that answers the app's challenge command from the card's
// own state (its UID, its activation code and a counter that grows with every answer), computed
// with the app's triv class as the lock checks it. Registered in robolectric.properties.
package standin;

import android.nfc.Tag;
import android.os.Bundle;
import android.nfc.tech.IsoDep;

import com.zenviria.phonekey.AES;
import com.zenviria.phonekey.Userstar;
import com.zenviria.phonekey.triv;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowIsoDep;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

@Implements(IsoDep.class)
public class ActivationCard extends ShadowIsoDep {
    private static final Map<String, ActivationCard.Card> cards = new HashMap<>();

    public static class Card {
        final String uid, ac;
        public int counter;

        Card(String uid, String ac) {
            this.uid = uid;
            this.ac = ac;
        }
    }

    private Tag tag;

    /** The card of a lock, as a tag the phone can discover. */
    public static Tag tagFor(Lock lock) {
        Card card = new Card(lock.uid, lock.ac);
        cards.put(lock.uid, card);
        byte[] id = new AES().parseHexStr2Ascii(lock.uid).getBytes(java.nio.charset.StandardCharsets.ISO_8859_1);
        return ReflectionHelpers.callStaticMethod(Tag.class, "createMockTag", ClassParameter.from(byte[].class, id),
                ClassParameter.from(int[].class, new int[]{3}), ClassParameter.from(Bundle[].class, new Bundle[]{new Bundle()}),
                ClassParameter.from(long.class, 0L));
    }

    @Implementation
    @Override
    protected void __constructor__(Tag tag) {
        this.tag = tag;
    }

    // APDU 80 88 00 00 0A <challenge, 10 bytes> 0E -> <counter, 4 bytes> <answer, 10 bytes> 90 00
    @Implementation
    @Override
    protected byte[] transceive(byte[] apdu) throws IOException {
        Userstar us = new Userstar();
        Card card = cards.get(us.getHexString(tag.getId()));
        if (card == null) throw new IOException("tag lost");
        if (apdu.length != 16 || apdu[0] != (byte) 0x80 || apdu[1] != (byte) 0x88 || apdu[4] != 10)
            return new byte[]{0x6D, 0x00};
        String t1 = us.getHexString(Arrays.copyOfRange(apdu, 5, 15));
        String counter = String.format("%08X", ++card.counter);
        String answer = new triv().get_triv(card.ac, t1.substring(0, 12), counter, Lock.ZERO20);
        String reply = counter + answer + "9000";
        return new AES().parseHexStr2Ascii(reply).getBytes(java.nio.charset.StandardCharsets.ISO_8859_1);
    }
}
