import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;

/**
 * Reads a client's function packet, in PandaCommander's format, and calls the method it names.
 */
public class PandaListener implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Calls the public method of cls that the packet names on target, with its arguments.
     *
     * @return false if msg is not a packet or names no such method
     */
    public boolean ParseMessage(Object target, Class cls, String msg) {
        String[] fields = msg.split(PandaCommander.SEPARATOR, -1);
        if (fields.length < 3 || fields.length % 2 == 0 || !fields[0].equals(PandaCommander.MARKER))
            return false;

        int count = (fields.length - 3) / 2;
        Class<?>[] types = new Class<?>[count];
        Object[] args = new Object[count];
        try {
            for (int i = 0; i < count; i++) {
                String type = fields[3 + 2 * i], value = fields[4 + 2 * i];
                if (type.equals("1")) {
                    types[i] = String.class;
                    args[i] = value;
                } else if (type.equals("2")) {
                    types[i] = int.class;
                    args[i] = Integer.valueOf(value);
                } else
                    return false;
            }
            cls.getMethod(fields[2], types).invoke(target, args);
            return true;
        } catch (NumberFormatException | NoSuchMethodException | IllegalAccessException e) {
            return false;
        } catch (InvocationTargetException e) {
            throw new RuntimeException(e.getCause());
        }
    }
}
