// Stand-in for the app's backend (no server of the product can be had here): part of the
// replacement API server "fleetserver".
package fleetserver;

/**
 * The one list of endpoint groups. A new group is a class implementing Routes, added here.
 */
final class RouteGroups {
	static final Routes[] ALL = {
		new AccountRoutes(),
		new BillingRoutes(),
		new ServiceRoutes(), new RideRoutes(), new DriverRoutes(), new ChatRoutes(), new DirectionsRoutes(),
	};

	private RouteGroups() {
	}
}
