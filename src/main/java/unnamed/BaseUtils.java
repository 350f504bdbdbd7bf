/*
 * Abstract, empty subclass of Strings that adds no members.
 */
package unnamed;

public abstract class BaseUtils extends Strings {
}
