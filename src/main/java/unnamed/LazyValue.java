/*
 * Computes a value on the first getValue and caches it, using double-checked locking on a volatile
 * field that starts as a placeholder. The provider runs under the lock and is dropped afterwards.
 * toString shows the value only once it exists and never forces it.
 */
package unnamed;

import java.io.Serializable;

public final class LazyValue implements Serializable {
    public ValueProvider initializer;
    public volatile Object cachedValue;
    public final Object lock;

    public LazyValue(ValueProvider valueProvider) {
        this.initializer = valueProvider;
        this.cachedValue = Placeholder.INSTANCE;
        this.lock = this;
    }

    public final Object getValue() {
        Object obj;
        Object obj2 = this.cachedValue;
        Object routingAssets = Placeholder.INSTANCE;
        if (obj2 != routingAssets) {
            return obj2;
        }
        synchronized (this.lock) {
            obj = this.cachedValue;
            if (obj == routingAssets) {
                ValueProvider valueProvider = this.initializer;
                valueProvider.getClass();
                obj = valueProvider.get();
                this.cachedValue = obj;
                // Only the placeholder means not yet computed, so a null result is cached like any
                // other value.
                this.initializer = null;
            }
        }
        return obj;
    }

    @Override
    public final String toString() {
        if (this.cachedValue != Placeholder.INSTANCE) {
            return String.valueOf(getValue());
        }
        return "Lazy value not initialized yet.";
    }
}
