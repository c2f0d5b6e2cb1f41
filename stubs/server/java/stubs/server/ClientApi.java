// Stand-in for the app's back end: the client-management endpoints (jobs.md section 5), answered from the
// store's "clients" collection.
package stubs.server;

class ClientApi {

	static void register(StubServer s) {
	}
}
