/*
 * An ElementSequence that can also hand out another ElementSequence through take().
 */
package unnamed;

public interface TakeableResource extends ElementSequence {
    ElementSequence take();
}
