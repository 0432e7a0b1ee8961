/* Stand-in for the server platform: its application API, written from the calls in src/main/java. */

package com.sun.sgs.app;

public interface DataManager {
    void setBinding(String name, Object object);

    /** Throws NameNotBoundException when the name is unbound. */
    Object getBinding(String name);

    void removeBinding(String name);

    /** Removing a ClientSession disconnects that client. */
    void removeObject(Object object);

    void markForUpdate(Object object);

    /** Throws NullPointerException for null. */
    <T> ManagedReference<T> createReference(T object);
}
