import com.sun.sgs.app.AppContext;
import com.sun.sgs.app.ManagedObject;

import java.io.Serializable;

/**
 * The clients' channel manager, bound in the data store when it is constructed.
 */
public class ClientChannelManager implements ManagedObject, Serializable {

    private static final long serialVersionUID = 1L;

    public static final String BINDING = "ClientChannelManager";

    /** Constructs a new ClientChannelManager and registers it in the DataStore */
    ClientChannelManager() {
        AppContext.getDataManager().setBinding(BINDING, this);
    }
}
