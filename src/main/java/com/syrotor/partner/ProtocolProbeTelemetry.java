/*
 * Wraps another ElmProtocol.Commands and passes every command through unchanged. While active, it
 * times only ATSP0–9, 0100 and ATDPN, and sends each as one German-labelled line to the consumer.
 * An ATSPn command remembers its digit so that later 0100 probes are labelled with the protocol
 * being tried. Exceptions are reported and then rethrown, and stop() switches reporting off for
 * good.
 */
package com.syrotor.partner;

import java.util.Locale;
import java.util.function.Consumer;

/** Reports timing and a classification of ELM327 protocol-probe commands. */
final class ProtocolProbeTelemetry implements ElmProtocol.Commands {
    private final ElmProtocol.Commands commands;
    private final Consumer<String> event;
    /**
     * Starts at 0 until an ATSPn passes through; for example, after ATSP6 a 0100 probe is labelled
     * P6 PID00.
     */
    private int selectedProtocol;
    private boolean active = true;

    ProtocolProbeTelemetry(ElmProtocol.Commands commands, Consumer<String> event) {
        this.commands = commands;
        this.event = event;
    }

    void stop() {
        active = false;
    }

    @Override public String command(String command) throws Exception {
        if (!active || !interesting(command)) {
            return commands.command(command);
        }
        if (command.matches("ATSP[0-9]")) selectedProtocol = command.charAt(4) - '0';
        long started = System.nanoTime();
        try {
            String response = commands.command(command);
            report("OBD-Probe · " + label(command) + " · "
                    + classify(command, response) + " · "
                    + elapsedMs(started) + " ms"
                    + ((command.equals("0100") || command.equals("ATDPN"))
                        ? " · " + LoggerTelemetry.rawSample(response) : ""));
            return response;
        } catch (Exception failure) {
            report("OBD-Probe · " + label(command) + " · Ausnahme "
                    + failure.getClass().getSimpleName() + " · "
                    + elapsedMs(started) + " ms");
            throw failure;
        }
    }

    /**
     * Consumer runtime exceptions are swallowed, so reporting cannot change the command's result
     * or exception.
     */
    private void report(String value) {
        try {
            event.accept(value);
        } catch (RuntimeException ignored) {
            // Failures of the event consumer are ignored.
        }
    }

    private static boolean interesting(String command) {
        return command != null && (command.matches("ATSP[0-9]")
                || command.equals("0100") || command.equals("ATDPN"));
    }

    private String label(String command) {
        return command.equals("0100") ? "P" + selectedProtocol + " PID00" : command;
    }

    private static String classify(String command, String response) {
        if (response == null || response.isBlank()) return "leer";
        String value = response.toUpperCase(Locale.ROOT);
        if (command.equals("0100")) {
            // (?s) lets the match span line breaks; a reply such as "41 00 BE 3F" counts as a
            // vehicle response even with whitespace between 41 and 00.
            if (value.matches("(?s).*41\\s*00.*")) return "Fahrzeugantwort";
            if (value.contains("BUS INIT ERROR")) return "BUS INIT ERROR";
            if (value.contains("CAN ERROR")) return "CAN ERROR";
            if (value.contains("NO DATA")) return "NO DATA";
            if (value.contains("UNABLE TO CONNECT")) return "UNABLE TO CONNECT";
            if (value.contains("STOPPED")) return "STOPPED";
            return "andere Antwort";
        }
        if (command.equals("ATDPN")) {
            // Keeps only A and digits; for example "A6\r" becomes "A6", which matches, while "0"
            // is unknown.
            String protocol = value.replaceAll("[^A0-9]", "");
            return protocol.matches("A?[1-9]") ? "Protokollnummer" : "unbekannt";
        }
        // Reached only for ATSPn, which is accepted when OK appears as a whole word.
        return value.matches("(?s).*\\bOK\\b.*") ? "akzeptiert" : "abgelehnt";
    }

    private static long elapsedMs(long started) {
        // Clamped to the range 0 to 300000 ms.
        return Math.min(300_000L, Math.max(0L, (System.nanoTime() - started) / 1_000_000L));
    }
}
