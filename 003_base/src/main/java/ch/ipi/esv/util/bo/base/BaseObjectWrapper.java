package ch.ipi.esv.util.bo.base;

/**
 * Generic wrapper around a BaseObject, which can be used around some level of abstraction around a wrapped object.
 *
 */
public abstract class BaseObjectWrapper<T extends BaseObject> {

    private T wrappedObject;

    /**
     * The wrapped object may be null: the no-argument constructor leaves it unset until
     * setWrappedObject is called.
     */
    public BaseObjectWrapper(final T wrappedObject) {
        this();
        this.wrappedObject = wrappedObject;
    }

    public BaseObjectWrapper() {
    }

    public T getWrappedObject() {
        return this.wrappedObject;
    }

    public void setWrappedObject(final T wrappedObject) {
        this.wrappedObject = wrappedObject;
    }

}
