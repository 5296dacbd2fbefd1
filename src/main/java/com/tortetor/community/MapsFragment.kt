/*
 * Shows a map of plots read from the bundled plots.txt asset. It also shows a banner ad and
 * buttons that open nearby, starred, search and page screens in the host BottomNavigationActivity.
 * When the map is ready, onMapReady chooses a camera: the saved location if location permission is
 * held, or else it asks for permission once and runs again after the permission or location
 * result. Every camera move calls loadPlots, which removes all markers and adds back up to
 * maxPlots that fall inside the visible region. Tapping a dimmed marker offers the purchase
 * screen, and tapping any other marker highlights it and opens its page.
 */
package com.tortetor.community

import android.Manifest
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageButton
import androidx.activity.result.contract.ActivityResultContracts
import androidx.fragment.app.Fragment
import app.comments.NearbyFragment
import app.comments.PageFragment
import app.resources.DrawableIds
import app.resources.LayoutIds
import app.resources.ViewIds
import com.tortetor.billing.PurchasePopupActivity
import com.tortetor.ui.BottomNavigationActivity
import com.tortetor.utils.TorteTor
import com.tortetor.utils.LocationUtils
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions

/**
 * The host activity must be a BottomNavigationActivity, because the lifecycle hooks and button
 * handlers cast to it without a check.
 */
@Suppress("DEPRECATION")
class MapsFragment : Fragment(), GoogleMap.OnMarkerClickListener, LocationUtils.LocationCallback, OnMapReadyCallback {

    private var googleMap: GoogleMap? = null
    /**
     * This marker currently shows the selected icon, and resetSelectedMarker gives it back its
     * normal icon.
     */
    private var selectedMarker: Marker? = null
    private var mapContainer: FrameLayout? = null

    private var mapType = GoogleMap.MAP_TYPE_NORMAL
    var center = usCenter
    /**
     * Null until a camera has been chosen. After the camera goes idle it holds the current
     * position, so a later onMapReady restores that view and does not ask for location again.
     */
    var cameraPosition: CameraPosition? = null
    /**
     * Each marker here is tagged with its plot id string, and loadPlots rebuilds the whole set on
     * every call.
     */
    private var plotMarkers = hashSetOf<Marker>()
    /**
     * Ids already added during the current loadPlots pass, so a plot listed twice in the asset
     * gets only one marker.
     */
    private var shownPlots = hashMapOf<String, Boolean>()
    /**
     * Makes sure the permission dialog is launched at most once for each fragment instance.
     */
    private var permissionRequested = false
    /**
     * Registered in a field initializer, because AndroidX requires registerForActivityResult to be
     * called before the fragment is created.
     */
    private val permissionLauncher =
        registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { result ->
            onPermissionResult(result)
        }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val mainView = inflater.inflate(LayoutIds.fragmentMaps, container, false)

        // The map is a child fragment declared in the layout. If it is absent, onMapReady never
        // runs and no plots load.
        val mapFragment = childFragmentManager.findFragmentById(ViewIds.mapFragment) as? SupportMapFragment
        mapFragment?.getMapAsync(this)

        mainView.findViewById<ImageButton>(ViewIds.menuButton).setOnClickListener { openMenu() }
        mainView.findViewById<ImageButton>(ViewIds.nearbyButton).setOnClickListener { showNearbyPlots() }
        mainView.findViewById<ImageButton>(ViewIds.starredButton).setOnClickListener { showStarredPlots() }
        mainView.findViewById<View>(ViewIds.searchButton).setOnClickListener { openSearch() }

        mapContainer = mainView.findViewById(ViewIds.adContainer)
        val adView = AdView(requireContext())
        adView.setAdSize(AdSize.BANNER)
        adView.adUnitId = TorteTor.apiClientSecret
        mapContainer!!.addView(adView)
        val adRequest = AdRequest.Builder().build()
        adView.loadAd(adRequest)

        return mainView
    }

    override fun onPause() {
        // Shows the bottom navigation again when this screen pauses, so it is back for the next
        // screen.
        super.onPause()
        (activity as BottomNavigationActivity).bottomNavigationView.visibility = View.VISIBLE
    }

    override fun onResume() {
        // Hides the bottom navigation while the map screen is resumed.
        super.onResume()
        (activity as BottomNavigationActivity).bottomNavigationView.visibility = View.GONE
    }

    override fun onMarkerClick(marker: Marker): Boolean {
        // loadPlots sets alpha 0.3 only on locked plots for users without a subscription, so any
        // other alpha marks a locked marker. Returning true suppresses the map's default marker
        // handling.
        if (marker.alpha != 1.0F) {
            TorteTor.showConfirmDialog(requireActivity(), "MapUnsubscribed") { onUnsubscribedMapTap() }
            return true
        }

        clearSelection()
        marker.setIcon(BitmapDescriptorFactory.fromResource(DrawableIds.markerSelected))
        selectedMarker = marker

        val pageFragment = PageFragment()
        // The tag is the plot id string set in loadPlots.
        pageFragment.pageId = marker.tag as String
        val activity = context as BottomNavigationActivity?
        activity!!.showFragment(pageFragment, true, "", true)
        return true
    }

    override fun onMapReady(googleMap: GoogleMap) {
        this.googleMap = googleMap
        googleMap.setOnMarkerClickListener(this)

        // Logged-in users get the map UI settings, and everyone else gets a posted no-op.
        if (TorteTor.isLoggedIn()) applyDarkMapStyle()
        else postNoLocationFallback()

        // If cameraPosition is null (first start), use the saved location when location access is granted, otherwise ask for permission once
        if (cameraPosition == null) {
            if (LocationUtils.hasLocationPermission(activity)) {
                cameraPosition = CameraPosition(LocationUtils.getSavedLatLng(), 10f, 0.0f, 0.0f)
            }
            else if (!permissionRequested) {
                permissionRequested = true
                // Returning right after the launch leaves the map unconfigured. onPermissionResult
                // later calls onMapReady again with cameraPosition set, or it requests the current
                // location instead.
                permissionLauncher.launch(arrayOf(
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION
                ))
                return
            }
        }

        // Reached only when cameraPosition is non-null, so the camera move below succeeds.
        googleMap.mapType = mapType
        googleMap.setMaxZoomPreference(maxZoom)
        googleMap.setMinZoomPreference(minZoom)
        googleMap.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition!!))
        googleMap.setOnCameraMoveListener { onCameraMove() }
        googleMap.setOnCameraIdleListener { onCameraIdle() }

        // Runs the first load only. Later loads come from the camera-move listener.
        if (plotMarkers.size == 0) loadPlots()
    }

    override fun onLocationResolved(latitude: Float, longitude: Float, city: String?,
                                    state: String?, country: String?, postalCode: String?) {
        // The camera is set to usCameraPosition, and the resolved coordinates and address fields
        // are not used. The map update is posted to the UI thread, because Google Maps calls must
        // run there.
        cameraPosition = usCameraPosition
        @Suppress("kotlin:S6508")
        activity?.runOnUiThread { moveToDefaultCamera() }
    }
    override fun onLocationFailed() {
        // Do nothing
    }

    private fun moveToDefaultCamera() {
        cameraPosition = usCameraPosition
        // Runs onMapReady again now that cameraPosition is set, so it skips the permission branch
        // and configures the map.
        onMapReady(googleMap!!)
    }

    private fun openMenu() {
        val activity = context as BottomNavigationActivity?
        activity!!.popFragment()
    }

    private fun showNearbyPlots() {
        // Passes the ids of the markers currently shown, which is at most maxPlots.
        val locationIdList = arrayListOf<String>()
        val nearbyFragment = NearbyFragment()
        for (plotMarker in plotMarkers) locationIdList.add(plotMarker.tag as String)
        nearbyFragment.setLocationIds(locationIdList.toTypedArray())
        val activity = context as BottomNavigationActivity?
        activity!!.showFragment(nearbyFragment, true,
            TorteTor.getLocalizedString(context,"Nearby"), true)
    }
    private fun showStarredPlots() {
        val nearbyFragment = NearbyFragment()
        nearbyFragment.loadStarredLocations()
        val activity = context as BottomNavigationActivity?
        activity!!.showFragment(nearbyFragment, true,
            TorteTor.getLocalizedString(context,"StarredLocations"), true)
    }
    private fun openSearch() {
        val searchFragment = SearchFragment()
        val activity = context as BottomNavigationActivity?
        activity!!.showFragment(searchFragment, true,"Search", true)
    }

    private fun onCameraMove() {
        // Every camera move event rebuilds all markers for the new visible region.
        loadPlots()
    }
    private fun onCameraIdle() {
        // Saved so that a later onMapReady can restore this view.
        cameraPosition = googleMap!!.cameraPosition
    }

    private fun onUnsubscribedMapTap() {
        @Suppress("kotlin:S6508")
        activity?.runOnUiThread { openPurchaseScreen() }
    }
    private fun openPurchaseScreen() {
        val intent = Intent(activity, PurchasePopupActivity::class.java)
        intent.putExtra("isDark", true)
        startActivity(intent)
    }

    private fun applyDarkMapStyle() {
        @Suppress("kotlin:S6508")
        activity?.runOnUiThread { applyMapUiSettings() }
    }

    /**
     * Turns the compass on, the map toolbar off and rotate gestures off.
     */
    private fun applyMapUiSettings() {
        googleMap?.uiSettings?.isCompassEnabled = true
        googleMap?.uiSettings?.isMapToolbarEnabled = false
        googleMap?.uiSettings?.isRotateGesturesEnabled = false
    }

    private fun resetSelectedMarker() {
        selectedMarker?.let { marker ->
            val isStarred = starredPlots[marker.tag as? String] != null
            val iconRes = if (isStarred) DrawableIds.markerStarred else DrawableIds.markerDefault
            marker.setIcon(BitmapDescriptorFactory.fromResource(iconRes))
            selectedMarker = null
        }
    }

    private fun clearSelection() {
        resetSelectedMarker()
    }

    private var starredPlots = hashMapOf<String, Boolean>()
    private fun loadPlots() {
        loadStarredPlots()
        // farLeft is the top-left corner and nearRight the bottom-right, so together they bound
        // latitude from above and below and longitude from left and right.
        val visibleRegion = googleMap!!.projection.visibleRegion
        val left = visibleRegion.farLeft
        var right = visibleRegion.nearRight
        var adder = 0.0
        // The visible region crosses the antimeridian
        if (right.longitude < left.longitude) {
            // For example, a left longitude of 170 and a right longitude of -170 makes right
            // become 190.
            adder = 360.0
            right = LatLng(right.latitude, right.longitude + adder)
        }
        for (plot in plotMarkers) plot.remove()
        plotMarkers.clear()
        shownPlots.clear()
        // The markers were removed above, so the old selection reference is dropped and the
        // highlight is lost on each reload.
        selectedMarker = null
        if (plotLines.isEmpty()) {
            // The asset is read only once for each fragment instance and cached in plotLines.
            val plotsData = requireActivity().application.assets.open("plots.txt").bufferedReader().use { it.readText() }
            plotLines = plotsData.split("\n").toTypedArray()
        }
        for (plot in plotLines) {
            // Stops after maxPlots markers, so at most 100 are shown at once.
            if (plotMarkers.size >= maxPlots) break
            val plotData = plot.split("|")
            // Each line must be id|lat|lon, and the last two fields must parse as doubles.
            if (plotData.size != 3) continue
            val latitude = plotData[1].toDouble()
            var longitude = plotData[2].toDouble()
            // Continuing the example, a plot at -175 becomes 185 and passes the 170 to 190 range
            // check.
            if (adder != 0.0 && longitude < 0.0) longitude += adder
            if (latitude > left.latitude || latitude < right.latitude) continue
            if (longitude < left.longitude || longitude > right.longitude) continue
            if (shownPlots[plotData[0]] != null) continue
            // The marker uses the original, unshifted coordinates, because the shift only matters
            // for the comparison above.
            val optionData = MarkerOptions().position(LatLng(plotData[1].toDouble(), plotData[2].toDouble()))
            if (starredPlots[plotData[0]] != null) optionData.icon(BitmapDescriptorFactory.fromResource(DrawableIds.markerStarred))
            else optionData.icon(BitmapDescriptorFactory.fromResource(DrawableIds.markerDefault))
            // Takes the two characters just before the last one. For example, "ab1234" gives "23",
            // and 23 % 3 = 2, so it is not locked. Ids therefore need at least three characters,
            // with digits in those positions.
            val unsubscribed = plotData[0].subSequence(plotData[0].lastIndex - 2, plotData[0].length - 1).toString().toInt() % 3 == 0
            if (unsubscribed && !TorteTor.isSubscribed()) optionData.alpha(0.3F)
            val marker = googleMap!!.addMarker(optionData)
            // showNearbyPlots and onMarkerClick read this tag back as a String.
            marker!!.tag = plotData[0]
            plotMarkers.add(marker)
            shownPlots[plotData[0]] = true
        }
    }

    /**
     * Rebuilt on every loadPlots call so that star changes made elsewhere show up.
     */
    private fun loadStarredPlots() {
        starredPlots.clear()
        val starredData = TorteTor.getStringSetting("starred_locations","")
        // The setting is a list of ids separated by "|", and each id becomes a key.
        for (plot in starredData.split("|")) starredPlots[plot] = true
    }

    private var plotLines = arrayOf<String>()

    private fun onPermissionResult(result: Map<String, Boolean>) {
        // A single granted permission, fine or coarse, is enough to request the current location.
        for ((_, isGranted) in result) {
            if (isGranted) {
                LocationUtils.requestCurrentLocation(this)
                return
            }
        }
        // No permissions granted, use default camera position
        @Suppress("kotlin:S6508")
        activity?.runOnUiThread { moveToDefaultCameraAfterPermission() }
    }

    private fun moveToDefaultCameraAfterPermission() {
        // Gives onMapReady a non-null camera, so its second run configures the map and loads the
        // plots.
        cameraPosition = usCameraPosition
        onMapReady(googleMap!!)
    }

    private fun postNoLocationFallback() {
        @Suppress("kotlin:S6508")
        activity?.runOnUiThread { doNothing() }
    }

    private fun doNothing() {
        // Do nothing
    }

    companion object {
        private var usCenter = LatLng(37.09024, -95.712891)
        /**
         * The fallback camera at zoom 1, used after a location result or after a denied
         * permission.
         */
        private var usCameraPosition = CameraPosition(LatLng(37.09024, -95.712891), 1f, 0.0f, 0.0f)
        /**
         * The cap on markers added in each loadPlots pass.
         */
        private var maxPlots = 100
        /**
         * Applied through setMaxZoomPreference and setMinZoomPreference in onMapReady.
         */
        private var maxZoom = 15F
        private var minZoom = 1F
    }
}
