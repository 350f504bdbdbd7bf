package unnamed;

/**
 * Declares no members; everything comes from CommonUtils.
 */
public abstract class ListHelper extends CommonUtils {
}
