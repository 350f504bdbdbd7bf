/*
 * Unchecked exception for route failures, with or without a message.
 */
package unnamed;

public final class RouteException extends RuntimeException {
   public RouteException() {
   }

   public RouteException(String detailMessage) {
      super(detailMessage);
   }
}
