/*
 * Checks AdapterSearchPolicy's automatic choice, score ranking and fallback filter, and
 * AdapterNames' name and listing rules. Each case builds Device records from the addresses A and B
 * and compares the result with a traced expectation.
 */
package com.syrotor.partner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.bluetooth.BluetoothClass;

import com.syrotor.partner.AdapterSearchPolicy.Device;

import java.util.List;
import java.util.Optional;

import org.junit.Test;

public class AdapterSearchPolicyTest {
    private static final String A = "00:11:22:33:44:AA";
    private static final String B = "00:11:22:33:44:BB";

    @Test
    public void automaticPrefersRememberedOnLastTransportThenBestPaired() {
        Device rememberedClassic = new Device(A, false, true, true, -90);
        Device rememberedBle = new Device(A, true, true, true, -90);
        Device strongPaired = new Device(B, false, true, true, -40);
        List<Device> seen = List.of(rememberedClassic, strongPaired, rememberedBle);
        // Both transports of A are remembered, so lastBle alone picks between them, and
        // strongPaired's stronger -40 is never weighed.
        assertEquals(Optional.of(rememberedBle), AdapterSearchPolicy.automatic(seen, A, true));
        assertEquals(Optional.of(rememberedClassic), AdapterSearchPolicy.automatic(seen, A, false));
        // Without a remembered adapter the paired one with the stronger signal wins over a new one.
        Device weakPaired = new Device(A, false, true, true, -80);
        Device strongNew = new Device("00:11:22:33:44:CC", false, false, true, -30);
        // With a blank remembered address, weakPaired scores 200000+100000-80 = 299920 and
        // strongPaired 299960; strongNew is unpaired and filtered out before scoring.
        assertEquals(Optional.of(strongPaired), AdapterSearchPolicy.automatic(
                List.of(weakPaired, strongNew, strongPaired), "", false));
    }

    @Test
    public void automaticTakesTheOnlyNewAdapterButLetsTheUserChooseAmongSeveral() {
        Device classic = new Device(A, false, false, true, -70);
        // Nothing is paired and only address A is seen, so the higher score wins: ble has
        // 100000-50 = 99950 and classic 99930.
        Device ble = new Device(A, true, false, true, -50);
        // Classic and LE of one adapter are one physical adapter.
        assertEquals(Optional.of(ble), AdapterSearchPolicy.automatic(List.of(classic, ble), "", false));
        Device other = new Device(B, false, false, true, -60);
        // Two distinct unpaired addresses leave the choice to the user; an empty list gives empty
        // even with a remembered address.
        assertEquals(Optional.empty(), AdapterSearchPolicy.automatic(List.of(classic, other), "", false));
        assertEquals(Optional.empty(), AdapterSearchPolicy.automatic(List.of(), A, false));
    }

    @Test
    public void scoreRanksRememberedPairedReachableThenSignal() {
        // Worked scores: remembered 400000-127 = 399873, paired 199873, reachable 99873, then the
        // bare RSSI values 20 and -90.
        int remembered = AdapterSearchPolicy.score(new Device(A, false, false, false, -127), A);
        int paired = AdapterSearchPolicy.score(new Device(B, false, true, false, -127), A);
        int reachable = AdapterSearchPolicy.score(new Device(B, false, false, true, -127), A);
        int strong = AdapterSearchPolicy.score(new Device(B, false, false, false, 20), A);
        int weak = AdapterSearchPolicy.score(new Device(B, false, false, false, -90), A);
        assertTrue(remembered > paired);
        assertTrue(paired > reachable);
        assertTrue(reachable > strong);
        assertTrue(strong > weak);
        // A blank remembered address matches no device, so A scores only its RSSI, like weak.
        assertEquals(weak, AdapterSearchPolicy.score(new Device(A, false, false, false, -90), ""));
    }

    @Test
    public void fallbackSkipsOnlyAdaptersThatNeedPairing() {
        // Only an unbonded Classic adapter is excluded; LE or bonded pass whatever their
        // reachability.
        assertFalse(AdapterSearchPolicy.fallback(new Device(A, false, false, true, -50)));
        assertTrue(AdapterSearchPolicy.fallback(new Device(A, true, false, true, -50)));
        assertTrue(AdapterSearchPolicy.fallback(new Device(A, false, true, false, -127)));
    }

    @Test
    public void namesDecideLikelyAdaptersAndListedDevices() {
        // Fragments are matched on the upper-cased name, so "obdii" hits OBD and "Android-Vlink"
        // hits VLINK.
        assertTrue(AdapterNames.likely("obdii"));
        assertTrue(AdapterNames.likely("Android-Vlink"));
        assertTrue(AdapterNames.likely("ELM327 v1.5"));
        assertFalse(AdapterNames.likely("JBL Flip 5"));
        assertFalse(AdapterNames.likely(null));
        int phone = BluetoothClass.Device.Major.PHONE;
        int audio = BluetoothClass.Device.Major.AUDIO_VIDEO;
        // The remembered address outweighs the phone class, and a likely name outweighs the audio
        // class.
        assertTrue(AdapterNames.visibleCandidate("Pixel", phone, A, A));
        assertTrue(AdapterNames.visibleCandidate("OBDII", audio, B, A));
        assertFalse(AdapterNames.visibleCandidate("Pixel", phone, B, A));
        assertFalse(AdapterNames.visibleCandidate("Laptop", BluetoothClass.Device.Major.COMPUTER, B, ""));
        // Class 0 is none of the excluded classes, so a nameless device is still listed.
        assertTrue(AdapterNames.visibleCandidate(null, 0, B, ""));
    }
}
