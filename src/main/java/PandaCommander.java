import java.io.Serializable;

/**
 * Builds function packets: one message with MARKER, the module, the function, and a type and a
 * value for each argument, all separated by (char)1. Type 1 is a string and type 2 an integer.
 */
public class PandaCommander implements Serializable {

    private static final long serialVersionUID = 1L;

    public static final String MARKER = "FNC";

    public static final String SEPARATOR = Character.toString((char)1);

    private StringBuilder packet = null;

    public void StartFunctionPacket(String module, String function) {
        packet = new StringBuilder(MARKER).append(SEPARATOR).append(module).append(SEPARATOR).append(function);
    }

    public void PrepareArg(short type, String value) {
        packet.append(SEPARATOR).append(type).append(SEPARATOR).append(value);
    }

    /**
     * @return the packet's text; the next packet starts afresh
     */
    public String EndFunctionPacket() {
        String text = packet.toString();
        packet = null;
        return text;
    }
}
