// Stand-in for the geocoding server that android.location.Geocoder asks (not reachable here): a Robolectric
// shadow of Geocoder, listed in robolectric.properties, answering from the places a run gives it.
package geocoding;

import android.location.Address;
import android.location.Geocoder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

@Implements(Geocoder.class)
public class GeocodingServer {
	private static final List<Address> places = new ArrayList<Address>();

	/** Adds a place; each line of addressLines becomes one address line. */
	public static synchronized void addPlace(String addressLines, double latitude, double longitude) {
		Address address = new Address(Locale.getDefault());
		String[] lines = addressLines.split("\n");
		for (int i = 0; i < lines.length; i++)
			address.setAddressLine(i, lines[i]);
		address.setLatitude(latitude);
		address.setLongitude(longitude);
		places.add(address);
	}

	/** Forgets every place. */
	public static synchronized void reset() {
		places.clear();
	}

	/** The nearest place, or none. */
	@Implementation
	protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
		// maxResults is ignored: at most one place comes back, the nearest by squared degrees
		// however far, where a real geocoding service answers from its own data.
		Address nearest = null;
		synchronized (GeocodingServer.class) {
			for (Address a : places)
				if (nearest == null || squaredDegrees(a, latitude, longitude) < squaredDegrees(nearest, latitude, longitude))
					nearest = a;
		}
		List<Address> found = new ArrayList<Address>();
		if (nearest != null)
			found.add(nearest);
		return found;
	}

	/** The places whose address contains the name, ignoring case, up to maxResults. */
	@Implementation
	protected List<Address> getFromLocationName(String locationName, int maxResults) {
		List<Address> found = new ArrayList<Address>();
		synchronized (GeocodingServer.class) {
			for (Address a : places) {
				StringBuilder text = new StringBuilder();
				for (int i = 0; i <= a.getMaxAddressLineIndex(); i++)
					text.append(a.getAddressLine(i)).append('\n');
				// Plain case-blind substring matching over the joined lines, unlike a real
				// geocoding service.
				if (found.size() < maxResults && text.toString().toLowerCase(Locale.ROOT).contains(locationName.toLowerCase(Locale.ROOT)))
					found.add(a);
			}
		}
		return found;
	}

	private static double squaredDegrees(Address a, double latitude, double longitude) {
		double dLat = a.getLatitude() - latitude, dLng = a.getLongitude() - longitude;
		return dLat * dLat + dLng * dLng;
	}
}
