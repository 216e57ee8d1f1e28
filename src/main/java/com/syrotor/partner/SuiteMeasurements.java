/*
 * Defines a fixed table of diagnostic parameters. Each entry pairs a PID byte with a German label,
 * a unit, a byte count, a decimals count and a lambda that turns raw reply bytes into a physical
 * value. Callers look up an entry by pid in VALUES and pass the reply's data bytes to its decoder;
 * VehicleVoltage does this for PID 0x42. The formulas treat each element as one byte from 0 to 255
 * and read multi-byte values big-endian, with data[0] as the most significant byte.
 */
package com.syrotor.partner;

final class SuiteMeasurements {
    static final String SOURCE_SHA256 =
        "2cbf804aeb49c9e65a87f2dbf471a93ac52c66e886a50926c4b0d45d75bb164b";

    /**
     * Converts raw data bytes to a value in the entry's unit; every implementation in this table
     * is a lambda that captures no state.
     */
    interface Decoder {
        /**
         * Reads only data[0] up to data[bytes-1] of its entry, so the array must hold at least
         * that many elements or an ArrayIndexOutOfBoundsException follows, and extra elements are
         * ignored. For engine speed 0x0C, bytes 26 and 248 give (26*256+248)/4 = 1726 1/min.
         */
        double decode(int[] data);
    }

    /**
     * bytes equals the highest index its decoder reads plus one (1, 2 or 4 in this table);
     * decimals is not read by any decoder and only travels with the entry.
     */
    record Value(
        int pid, String name, String unit, int bytes, int decimals, Decoder decoder
    ) {}

    /**
     * No pid occurs twice, so a first-match scan by pid, as VehicleVoltage.read does, finds
     * exactly one entry. The formulas follow a few patterns: -40 shifts 0–255 to -40–215 °C (raw
     * 130 gives 90); *100/255 maps raw 255 to 100 %; *100/128-100 centres trims so raw 128 gives 0
     * % and raw 0 gives -100 %. For 0x42, bytes 48 and 57 give 12345/1000 = 12.345 V.
     */
    static final Value[] VALUES = new Value[]{
        new Value(0x0C, "Motordrehzahl", "1/min", 2, 0,
            data -> (data[0] * 256.0 + data[1]) / 4.0),
        new Value(0x0D, "Fahrgeschwindigkeit", "km/h", 1, 0,
            data -> data[0]),
        new Value(0x05, "Kühlmitteltemperatur", "°C", 1, 0,
            data -> data[0] - 40),
        new Value(0x0F, "Ansauglufttemperatur", "°C", 1, 0,
            data -> data[0] - 40),
        new Value(0x04, "Berechnete Motorlast", "%", 1, 1,
            data -> data[0] * 100.0 / 255.0),
        
        new Value(0x42, "Steuergerät-Spannung", "V", 2, 2,
            data -> (data[0] * 256.0 + data[1]) / 1000.0),
            
        new Value(0x0A, "Kraftstoffdruck", "kPa", 1, 0,
            data -> data[0] * 3.0),
        new Value(0x0B, "Saugrohrdruck", "kPa", 1, 0,
            data -> data[0]),
        new Value(0x0E, "Zündwinkel", "°", 1, 1,
            data -> data[0] / 2.0 - 64.0),
        new Value(0x10, "Luftmasse", "g/s", 2, 2,
            data -> (data[0] * 256.0 + data[1]) / 100.0),
        new Value(0x11, "Drosselklappenstellung", "%", 1, 1,
            data -> data[0] * 100.0 / 255.0),
        new Value(0x1F, "Laufzeit seit Motorstart", "s", 2, 0,
            data -> data[0] * 256.0 + data[1]),
        new Value(0x23, "Kraftstoffrail-Druck", "kPa", 2, 0,
            data -> (data[0] * 256.0 + data[1]) * 10.0),
        new Value(0x2F, "Kraftstofffüllstand", "%", 1, 1,
            data -> data[0] * 100.0 / 255.0),
        new Value(0x33, "Umgebungsdruck", "kPa", 1, 0,
            data -> data[0]),
        new Value(0x46, "Umgebungstemperatur", "°C", 1, 0,
            data -> data[0] - 40),
        new Value(0x5C, "Motoröltemperatur", "°C", 1, 0,
            data -> data[0] - 40),

        new Value(0x06, "Kurzzeit-Gemischkorrektur Bank 1", "%", 1, 2, data -> data[0] * 100.0 / 128.0 - 100.0),
        new Value(0x07, "Langzeit-Gemischkorrektur Bank 1", "%", 1, 2, data -> data[0] * 100.0 / 128.0 - 100.0),
        new Value(0x08, "Kurzzeit-Gemischkorrektur Bank 2", "%", 1, 2, data -> data[0] * 100.0 / 128.0 - 100.0),
        new Value(0x09, "Langzeit-Gemischkorrektur Bank 2", "%", 1, 2, data -> data[0] * 100.0 / 128.0 - 100.0),
        new Value(0x21, "Strecke mit Motorkontrollleuchte", "km", 2, 0, data -> data[0] * 256.0 + data[1]),

        new Value(0x2E, "Tankentlüftung Soll", "%", 1, 1, data -> data[0] * 100.0 / 255.0),
        new Value(0x30, "Warmläufe seit Fehlerlöschung", "Anzahl", 1, 0, data -> data[0]),
        new Value(0x31, "Strecke seit Fehlerlöschung", "km", 2, 0, data -> data[0] * 256.0 + data[1]),
        new Value(0x3C, "Kat-Temperatur B1 S1", "°C", 2, 1, data -> (data[0] * 256.0 + data[1]) / 10.0 - 40.0),
        new Value(0x3D, "Kat-Temperatur B2 S1", "°C", 2, 1, data -> (data[0] * 256.0 + data[1]) / 10.0 - 40.0),
        new Value(0x3E, "Kat-Temperatur B1 S2", "°C", 2, 1, data -> (data[0] * 256.0 + data[1]) / 10.0 - 40.0),
        new Value(0x3F, "Kat-Temperatur B2 S2", "°C", 2, 1, data -> (data[0] * 256.0 + data[1]) / 10.0 - 40.0),

        new Value(0x43, "Absolute Motorlast", "%", 2, 1, data -> (data[0] * 256.0 + data[1]) * 100.0 / 255.0),
        new Value(0x44, "Lambda Soll", "λ", 2, 3, data -> (data[0] * 256.0 + data[1]) / 32768.0),
        new Value(0x47, "Drosselklappe B", "%", 1, 1, data -> data[0] * 100.0 / 255.0),
        new Value(0x48, "Drosselklappe C", "%", 1, 1, data -> data[0] * 100.0 / 255.0),
        new Value(0x49, "Fahrpedal D", "%", 1, 1, data -> data[0] * 100.0 / 255.0),
        new Value(0x4A, "Fahrpedal E", "%", 1, 1, data -> data[0] * 100.0 / 255.0),
        new Value(0x5B, "Hybridbatterie Restwert (OBD)", "%", 1, 1, data -> data[0] * 100.0 / 255.0),
        new Value(0x62, "Motordrehmoment Ist", "%", 1, 0, data -> data[0] - 125.0),
        new Value(0x63, "Referenzdrehmoment", "Nm", 2, 0, data -> data[0] * 256.0 + data[1]),
        new Value(0x8D, "Drosselklappe G", "%", 1, 1, data -> data[0] * 100.0 / 255.0),
        new Value(0x8E, "Motor-Reibmoment", "%", 1, 0, data -> data[0] - 125.0),
        new Value(0x2C, "AGR Soll", "%", 1, 1, data -> data[0] * 100.0 / 255.0),

        new Value(0x4D, "Laufzeit mit Motorkontrollleuchte", "min", 2, 0, data -> data[0] * 256.0 + data[1]),
        new Value(0x4E, "Zeit seit Fehlerlöschung", "min", 2, 0, data -> data[0] * 256.0 + data[1]),
        new Value(0x45, "Relative Drosselklappenstellung", "%", 1, 1, data -> data[0] * 100.0 / 255.0),
        new Value(0x4C, "Drosselklappensteller Soll", "%", 1, 1, data -> data[0] * 100.0 / 255.0),
        new Value(0x5D, "Einspritzzeitpunkt", "°", 2, 2, data -> (data[0] * 256.0 + data[1]) / 128.0 - 210.0),
        new Value(0x5E, "Motor-Kraftstoffrate", "l/h", 2, 2, data -> (data[0] * 256.0 + data[1]) / 20.0),

        new Value(0x22, "Kraftstoffrail-Druck relativ", "kPa", 2, 1, data -> (data[0] * 256.0 + data[1]) * 0.079),
        new Value(0x2D, "AGR-Regelfehler", "%", 1, 2, data -> data[0] * 100.0 / 128.0 - 100.0),
        // Signed 16-bit raw value, 0.25 Pa per bit
        new Value(0x32, "Tankentlüftungsdruck", "Pa", 2, 2, data -> {
            // Combines the two bytes as unsigned first, giving 0 to 65535.
            double val = data[0] * 256.0 + data[1];
            // Values from 32768 up are folded to negative: bytes 255 and 252 give 65532, minus
            // 65536 is -4, times 0.25 is -1.0 Pa; bytes 0 and 8 give 2.0 Pa.
            return (val >= 32768 ? val - 65536 : val) * 0.25;
        }),
        new Value(0x4B, "Fahrpedal F", "%", 1, 1, data -> data[0] * 100.0 / 255.0),
        new Value(0x50, "Maximaler Luftmassenstrom", "g/s", 1, 0, data -> data[0] * 10.0),
        new Value(0x52, "Ethanolanteil", "%", 1, 1, data -> data[0] * 100.0 / 255.0),
        new Value(0x53, "Tankentlüftungsdruck absolut", "kPa", 2, 3, data -> (data[0] * 256.0 + data[1]) * 0.005),
        new Value(0x54, "Tankentlüftungsdruck", "Pa", 2, 0, data -> data[0] * 256.0 + data[1] - 32767),
        new Value(0x59, "Kraftstoffrail-Druck absolut", "kPa", 2, 0, data -> (data[0] * 256.0 + data[1]) * 10.0),
        new Value(0x5A, "Relative Fahrpedalstellung", "%", 1, 1, data -> data[0] * 100.0 / 255.0),
        new Value(0x61, "Motordrehmoment Fahrerwunsch", "%", 1, 0, data -> data[0] - 125.0),

        new Value(0xA6, "Kilometerstand", "km", 4, 1,
    data -> (data[0] * 16777216.0 + data[1] * 65536.0 + data[2] * 256.0 + data[3]) / 10.0),
};
}
