// Stand-in for the app's backend (no server of the product can be had here): part of the
// replacement API server "fleetserver".
package fleetserver;

/**
 * One group of endpoints. Each group is its own class, listed once in RouteGroups.ALL, and adds its
 * routes with FleetServer.route when the server starts.
 */
public interface Routes {
	void register(FleetServer server);
}
