package com.syrotor.partner;

import java.util.Comparator;
import java.util.List;
import java.util.Optional;

/** Automatic adapter choice and the order of fallback adapters after a failed connection. */
final class AdapterSearchPolicy {
    private AdapterSearchPolicy() {
    }

    /** One candidate per address and transport; rssi is -127 when unknown. */
    record Device(String address, boolean ble, boolean paired, boolean reachable, int rssi) {
    }

    /**
     * The remembered adapter wins, on its last transport when both are seen. Otherwise the best
     * paired adapter, otherwise the only physical adapter seen. Several new adapters give no choice.
     */
    static Optional<Device> automatic(List<Device> likelyReachable, String rememberedAddress, boolean lastBle) {
        List<Device> remembered = likelyReachable.stream()
                .filter(device -> remembered(device, rememberedAddress)).toList();
        if (!remembered.isEmpty()) {
            return Optional.of(remembered.stream().filter(device -> device.ble() == lastBle)
                    .findFirst().orElse(remembered.get(0)));
        }
        Comparator<Device> byScore = Comparator.comparingInt(device -> score(device, rememberedAddress));
        Optional<Device> paired = likelyReachable.stream().filter(Device::paired).max(byScore);
        if (paired.isPresent()) return paired;
        // Classic and LE of one adapter count as one physical adapter.
        if (likelyReachable.stream().map(Device::address).distinct().count() == 1) {
            return likelyReachable.stream().max(byScore);
        }
        return Optional.empty();
    }

    /** Remembered before paired before reachable, then the stronger signal. */
    static int score(Device device, String rememberedAddress) {
        // Each flag outweighs any difference of two RSSI values, which are 16-bit at most.
        return (remembered(device, rememberedAddress) ? 400_000 : 0)
                + (device.paired() ? 200_000 : 0)
                + (device.reachable() ? 100_000 : 0)
                + device.rssi();
    }

    /**
     * Fallbacks are tried without the user, so an unbonded Classic adapter, which would need
     * system pairing first, is left out. LE and bonded adapters connect directly.
     */
    static boolean fallback(Device device) {
        return device.paired() || device.ble();
    }

    private static boolean remembered(Device device, String rememberedAddress) {
        return rememberedAddress != null && !rememberedAddress.isEmpty()
                && rememberedAddress.equals(device.address());
    }
}
