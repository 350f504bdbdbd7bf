/*
 * Stand-in for the native proxy core's gomobile binding (package libXray): the callback the core
 * uses to keep its own sockets outside the VPN.
 */
package libXray;

public interface DialerController {
    boolean protectFd(long fd);
}
