/*
 * Shows a Google map in one of six modes chosen by the "extra_action_data" Intent extra. The
 * branch, apartment and coupon search modes, plus coupon show, query the server around the current
 * position and turn the returned records into markers; branch show and apartment show pin the one
 * place passed as JSON in "extra_post_data". onResume checks Play Services and calls initMapOnce,
 * which builds state from the Intent and preferences and asks the fragment for its map. onMapReady
 * then wires listeners and views and, in search and coupon modes, asks for location consent before
 * starting updates. A location fix or a 2-second fallback task ends in reloadMarkers, and the
 * searchMarkers and branchMarkers maps link each marker back to its MapPlaceInfo for the info
 * window and click handlers.
 */
package com.cyritro.pot.smart.ui.map;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.cyritro.pot.smart.R;
import com.cyritro.pot.smart.common.constant.Constants;
import com.cyritro.pot.smart.common.data.StartingInfo;
import com.cyritro.pot.smart.common.data.WooriPrefs;
import com.cyritro.pot.smart.common.network.JSONResponseHandler;
import com.cyritro.pot.smart.common.network.NetworkRequest;
import com.cyritro.pot.smart.common.util.Logger;
import com.cyritro.pot.smart.common.util.NativePageLink;
import com.cyritro.pot.smart.common.util.ToastManager;
import com.cyritro.pot.smart.common.widget.TopNavigationBar;
import com.cyritro.pot.smart.ui.SmartPageActivity;
import com.cyritro.smart.common.util.CommonAlertDialog;
import com.cyritro.smart.common.util.SystemUtil;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 지점 검색 Activity.
 */
public class WrMapViewerActivity extends SmartPageActivity implements View.OnClickListener, GoogleMap.InfoWindowAdapter ,GoogleMap.OnInfoWindowClickListener, GoogleMap.OnMarkerClickListener, GoogleMap.OnMyLocationChangeListener ,OnMapReadyCallback {
	/**
	 * Tag passed to every Logger.d call in this class.
	 */
	private String logTag = "MAP";

	/** 지점검색 : Intent Action */
	public static String ACTION_BRANCH_SEARCH = "BRANCH_SEARCH";
	/**
	 * Show actions pin a single place from the post data. COUPON_SHOW is the one show action that
	 * still queries coupons near the current position, narrowed by the management number.
	 */
	public static String ACTION_BRANCH_SHOW = "BRANCH_SHOW";
	public static String ACTION_APART_SEARCH = "APART_SEARCH";
	public static String ACTION_APART_SHOW = "APART_SHOW";
	public static String ACTION_COUPON_SEARCH = "COUPON_SEARCH";
	public static String ACTION_COUPON_SHOW = "COUPON_SHOW";

	/** Map Center Default Location */
	private static double DEFAULT_LONGITUDE = 126.981654;
	/**
	 * Used for defaultLocation and by moveToDefaultLocation whenever consent is missing, no
	 * provider is enabled, or no last known fix exists.
	 */
	private static double DEFAULT_LATITUDE = 37.561086;

	/** Location 정보 동의 */
	private boolean locationAgreed;
	/**
	 * locationAgreed is read from preferences in onCreate and saved when the consent dialog is
	 * confirmed. agreementDialogShowing keeps checkLocationAgreement and checkAgreementAndLocate
	 * from opening a second consent dialog while one is up.
	 */
	private boolean agreementDialogShowing;

	/** 초기화(Reload)시 사용될 Default Search Parameters */
	private int defaultSearchType = 1;
	/**
	 * Restored by the reload button in branch modes only; the other modes reset to 2000 m and type
	 * 2 instead.
	 */
	private int defaultSearchRange = 1000;

	/** Refresh Processing in Progress(현재 위치 요청후 응답 대기중) */
	private Handler refreshHandler;
	/**
	 * The 2-second fallback posted by startLocationUpdates. onMyLocationChange and the progress
	 * dialog's cancel listener remove the task and set the handler to null, so a null handler
	 * means no fallback is pending.
	 */
	private Runnable refreshTask;

	/** Progress Dialog to display during location refeshing process */
	private ProgressDialog locationProgressDialog;

	/** 현재 화면의  Parameter 및 주요 Parameter */
	private String callerAction;
	/**
	 * Drives both the circle radius and the "_range" request value; updateRangeButtons treats any
	 * value other than 2000 or 1000 as 500 m.
	 */
	private int searchRange; // 검색범위( 500m, 1Km, 2km) Default
	private int searchType; // 1:전체, 2:지점, 3:ATM, 4:글로벌ATM, 5:24시ATM
	/**
	 * Set by initMapOnce so that state and the map fragment are set up only once, no matter how
	 * often onResume runs.
	 */
	private boolean initialized;

	/** map frame layer */
	private GoogleMap map;

	/** start of map view components */
	private Marker selectedMarker;
	/**
	 * selectedMarker is the pin for selectedPlace in show modes. rangeCircle is removed before
	 * each new circle is added, so at most one circle is drawn.
	 */
	private Circle rangeCircle;

	/** 지점검색 결과 항목들 '지점,ATM,공항지점' MarkerItems 을 관리함 */
	private HashMap<Marker, MapPlaceInfo> searchMarkers;
	/** 아파트 검색시 지점위치를 표시 한다. */
	private HashMap<Marker, MapPlaceInfo> branchMarkers;

	/** Selected place projected into map view */
	private MapPlaceInfo selectedPlace;
	/**
	 * Filled only for COUPON_SHOW from the post data, then sent as "_mng_no" by reloadMarkers.
	 */
	private String managementNo;

	/** Current location object. */
	private Location currentLocation;

	/** Default(Coordinate) location object */
	private Location defaultLocation;
	private LocationManager locationManager;
	/**
	 * Comes from getBestProvider with enabledOnly true, so it is null when no provider is enabled;
	 * onMarkerClick then consumes every marker click.
	 */
	private String locationProvider;
	/** Location refresh Handler 에 의해 현재 위치 요청 중인지 여부 */
	private boolean waitingForLocation;

	/**
	 * The last "_info_list" array from a reloadMarkers response. toggleBranchOverlay replays it to
	 * redraw the apartment markers after clearing the map.
	 */
	private JSONArray resultList;
	private CheckBox branchShowCheckBox;

	/**
     * 선택된 거리,타입과 현재위치 Center로 지점,ATM검색 후 Overlay 표시한다.
     */
    private void reloadMarkers(final int type, final int range) {
        // Called before onMapReady has stored the map, this does nothing at all.
        if (map == null) {
            return;
        }

        // Removes every marker and circle, including the selected pin; only searchMarkers is
        // emptied further down.
        map.clear();

        // 현재 적용한 값들을 준다.
        if (isBranchMode()) {
            // Only branch modes persist a changed range or type, as strings, which initState reads
            // back with Integer.valueOf on the next launch.
            if (searchRange != range) {
                WooriPrefs.putMapSearchRange(mContext, Integer.toString(range));
            }
            if (searchType != type) {
                WooriPrefs.putMapSearchType(mContext, Integer.toString(type));
            }
        }
        // The fields are assigned before the button refresh so that updateRangeButtons and
        // updateTypeButtons disable the newly chosen buttons.
        searchRange = range;
        searchType = type;
        updateRangeButtons();
        updateTypeButtons();

        // Without consent or an enabled provider, no request is sent: currentLocation becomes the
        // default position and the camera moves there.
        if (!isLocationAvailable()) {
            currentLocation = defaultLocation;
            waitingForLocation = false;
            moveToDefaultLocation();
            return;
        }

        // Filled only when empty. Later calls keep the position last stored by onMyLocationChange;
        // with no last known fix, the default position is used.
        if (currentLocation == null) {
            Location kownLoaction = locationManager.getLastKnownLocation(locationProvider);
            if (kownLoaction == null) {
                Logger.d(logTag, "Request using [DefaultLocation]");
                currentLocation = defaultLocation;
                waitingForLocation = true;
            } else if (kownLoaction != null) {
                Logger.d(logTag, "Request using [KnownLocation]");
                currentLocation = kownLoaction;
            }
        }

        // 현재 위치를 그린다.
        drawLocationOverlay(currentLocation, true);

        // Search and coupon modes send a request. Branch show and apartment show only redraw the
        // selected pin through drawLocationOverlay(null, true).
        if (isSearchMode() || isCouponMode()) {
            try {
                // 지점 검색을 클리어 한다.
                if (searchMarkers != null) {
                    searchMarkers.clear();
                }

                // Stays empty if no mode branch matches, which skips the request below.
                String action = "";
                JSONObject requestMessage = new JSONObject();

                if (isBranchMode()) {
                    // Coordinates are sent as strings, latitude as "_map_y_pt" and longitude as
                    // "_map_x_pt". The add*Marker methods read them back the same way: mapY as
                    // latitude and mapX as longitude.
                    requestMessage.put("_search_type", Integer.toString(searchType));
                    requestMessage.put("_range", Integer.toString(searchRange));
                    requestMessage.put("_map_y_pt", Double.toString(currentLocation.getLatitude()));
                    requestMessage.put("_map_x_pt", Double.toString(currentLocation.getLongitude()));
                    action = "SCCNT0010";
                } else if (isAptMode()) {
                    // Apartment and coupon requests always use a fixed 2000 m radius, whatever
                    // searchRange holds.
                    requestMessage.put("_range", Integer.toString(2000));
                    requestMessage.put("_map_y_pt", Double.toString(currentLocation.getLatitude()));
                    requestMessage.put("_map_x_pt", Double.toString(currentLocation.getLongitude()));
                    action = "SCCNT0011";
                } else if (isCouponMode()) {
                    // Only COUPON_SHOW narrows the coupon query by the management number taken
                    // from the post data.
                    if (callerAction.equals(ACTION_COUPON_SHOW)) {
						requestMessage.put("_mng_no", managementNo);
					}
                    requestMessage.put("_range", Integer.toString(2000));
                    requestMessage.put("_map_y_pt", Double.toString(currentLocation.getLatitude()));
                    requestMessage.put("_map_x_pt", Double.toString(currentLocation.getLongitude()));
                    action = "SCCNT0012";
                }

                if (action.length() > 0) {
                    // The previous list is dropped before sending, so until the response arrives
                    // toggleBranchOverlay replays no apartment markers.
                    if (resultList != null && resultList.length() > 0) {
                        resultList = null;
                    }

                    NetworkRequest networkReq = new NetworkRequest(this);
                    // The handler runs after this method has returned, so markers appear after
                    // waitingForLocation has already been reset at the end.
                    networkReq.requestJson(action, requestMessage, new JSONResponseHandler(this) {
                        @Override
                        public void onReceive(String serviceId, String resultCode, int nRows, String message, JSONObject dataRecord) {
                            // Any other result code is ignored, with no toast and no markers.
                            if ("0000".equals(resultCode)) {
                                try {
                                    // getJSONArray throws when the key is missing; the catch below
                                    // then leaves the map with only the circle.
                                    resultList = dataRecord.getJSONArray("_info_list");
                                    if (resultList == null || resultList.length() == 0) {
                                    	String msg;
                                    	if (isBranchMode()) {
                                    		msg = "주변에 등록된 영업점이 없습니다.";
                                    	} else if (isAptMode()) {
                                    		msg = "주변에 등록된 단지가 없습니다.";
                                    	} else {
                                    		msg = "주변에 등록된 쿠폰이 없습니다.";
                                    	}
                                        ToastManager.show(mContext, msg);
                                    } else {
                                        Logger.d(logTag, "=========== Result length = " + resultList.length());
                                        // Each record goes to the adder matching callerAction.
                                        // Branch show and apartment show never reach this point
                                        // because they are neither search nor coupon modes.
                                        for (int i = 0; i < resultList.length(); i++) {
                                        	if (callerAction.equals(ACTION_BRANCH_SEARCH)) { 
                                        		addBranchMarker(resultList.getJSONObject(i), true); // search mode
                                        	} else if (callerAction.equals(ACTION_APART_SEARCH)) {
												addAptMarker(resultList.getJSONObject(i));
											} else if (isCouponMode()) {
												addCouponMarker(resultList.getJSONObject(i)); 
											}
                                        }
                                        // In COUPON_SHOW a toast reports the count, formatting
                                        // map_coupon_count with the list length; for example, 3
                                        // records give that string with 3 filled in.
                                        if (callerAction.equals(ACTION_COUPON_SHOW)) {
											ToastManager.show(mContext, String.format(mContext.getString(R.string.map_coupon_count), resultList.length()));
										}
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    });
                }

            } catch (JSONException e) {
                // A JSON error while building the request abandons it before anything is sent.
                e.printStackTrace();
            }
        } else {
            // 현재 위치를 그린다.
            drawLocationOverlay(null, true);
        }

        // Cleared on every path that reaches here, so a later onMyLocationChange only stores the
        // position instead of reloading again.
        waitingForLocation = false;
    }
  
	/**
	 * 현재 지점으로 범위 원과 현재 위치로 이동 마커를 그린다.
	 */
	private void drawLocationOverlay(Location centerLocation, boolean animate) {
		if (map == null) {
			return;
		}

		// Stays null when there is nothing to center on, which skips the camera move at the end.
		LatLng latLng = null;

		// In search and coupon modes the center is the given location. Example: BRANCH_SEARCH with
		// searchRange 500 draws a 500 m circle, coupon modes use 2000 m, and COUPON_SHOW draws no
		// circle at all.
		if (isSearchMode() || isCouponMode()) {
			if (centerLocation == null) {
				return;
			}

			Logger.d(logTag, "Set CurrentLocation Latitude=" + centerLocation.getLatitude() + ",Longitude=" + centerLocation.getLongitude());
			latLng = new LatLng(centerLocation.getLatitude(), centerLocation.getLongitude());

			if (rangeCircle != null) {
				rangeCircle.remove();
			}

			if (!callerAction.equals(ACTION_COUPON_SHOW)) {
				CircleOptions circleOption = new CircleOptions();
				circleOption.center(latLng);
				circleOption.radius(isCouponMode() ? 2000d : searchRange);
				circleOption.fillColor(0x50009AFF);
				circleOption.strokeWidth(0.00f);
				rangeCircle = map.addCircle(circleOption);
			}
		} else {
			// In show modes the pin comes from selectedPlace. The camera centers on centerLocation
			// when one is given, otherwise on the pin itself; reloadMarkers passes null, so the
			// pin is centered.
			if (selectedPlace != null) {
				if (selectedMarker != null) {
					selectedMarker.remove();
				}

				MarkerOptions markerOption = new MarkerOptions();
				// APART_SHOW gets pin_icon_5 and every other show action gets pin_icon_1.
				int markerIconRsc = callerAction.equals(ACTION_APART_SHOW) ? R.drawable.pin_icon_5
						: (callerAction.equals(ACTION_APART_SHOW) ? R.drawable.pin_icon_6 : R.drawable.pin_icon_1);
				markerOption.icon(BitmapDescriptorFactory.fromResource(markerIconRsc));
				// parseDouble throws NumberFormatException on a non-numeric coordinate, and that
				// exception is not caught here.
				Double latitude = Double.parseDouble(selectedPlace.mapY);
				Double longitude = Double.parseDouble(selectedPlace.mapX);
				markerOption.position(new LatLng(latitude, longitude));
				selectedMarker = map.addMarker(markerOption);

				if (centerLocation != null) {
					latLng = new LatLng(centerLocation.getLatitude(), centerLocation.getLongitude());
				} else {
					latLng = new LatLng(latitude, longitude);
				}
			}
		}

		if (animate && latLng != null) {
			// moveCamera jumps to zoom 15 without animating; the animate flag only decides whether
			// the camera moves at all.
			map.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 15));
		}
	}

	/**
	 * 아파트 검색 단지 결과 데이터를 가져와서 지점 마커를 등록한다.
	 * 
	 * @param recJson
	 */
	private void addAptMarker(JSONObject recJson) {
		// A missing required key throws JSONException and skips the record; a non-numeric
		// coordinate throws NumberFormatException, which is not caught.
		try {
			MapPlaceInfo apartment = new MapPlaceInfo();
			// optString yields an empty string for a missing key, while the getString calls below
			// throw instead.
			apartment.placeType = recJson.optString("_search_type");
			apartment.placeCode = recJson.getString("_apt_dj_cd"); // 단지코드
			apartment.mapX = recJson.getString("_map_x_pt");
			apartment.mapY = recJson.getString("_map_y_pt");
			apartment.name = recJson.getString("_apt_nm");
			apartment.address = recJson.getString("_bunji_txt");
			apartment.detailUrl = recJson.getString("_dtl_url");
			apartment.aptPrimaryFlag = "0";
			apartment.aptSecondaryFlag = "0"; // 기본값
			// 마커 처리 부분까지
			Double latitude = Double.valueOf(apartment.mapY); 
			Double longitude = Double.valueOf(apartment.mapX); 
			LatLng branch_latlng = new LatLng(latitude, longitude);

			MarkerOptions searchMarker = new MarkerOptions().title(apartment.name);
			searchMarker.icon(BitmapDescriptorFactory.fromResource(R.drawable.pin_icon_5));
			searchMarker.position(branch_latlng);
			Marker savedMarker = map.addMarker(searchMarker);
			// Registered in searchMarkers so that getInfoWindow, onMarkerClick and
			// onInfoWindowClick can find the apartment behind the marker.
			searchMarkers.put(savedMarker, apartment);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 지점 검색 결과 데이터를 가져와서 지점 마커를 등록한다.
	 * 
	 * @param recJson
	 */
	private void addBranchMarker(JSONObject recJson, boolean isSearch) {
		// With isSearch true (from reloadMarkers) the marker goes into searchMarkers; with false
		// (from toggleBranchOverlay) it goes into branchMarkers.
		try {
			MapPlaceInfo searchedPlace = new MapPlaceInfo();
			searchedPlace.placeType = recJson.optString("_search_type");
			searchedPlace.placeCode = recJson.getString("_br_cd");
			searchedPlace.mapX = recJson.getString("_map_x_pt");
			searchedPlace.mapY = recJson.getString("_map_y_pt");
			searchedPlace.name = recJson.getString("_br_nm");
			searchedPlace.address = recJson.getString("_addr");
			searchedPlace.telNoCall = recJson.getString("_tel_no_call");
			searchedPlace.telNo = recJson.getString("_tel_no");
			searchedPlace.detailUrl = recJson.getString("_dtl_url");
			searchedPlace.awaiter = recJson.getString("_awaiter");
			searchedPlace.is365 = recJson.getString("_is_365");
			searchedPlace.isGlobal = recJson.getString("_is_global");
			searchedPlace.is24Atm = recJson.getString("_is_24atm");
			searchedPlace.mapCategory = recJson.getString("_map_category");
			searchedPlace.searchType = recJson.getString("_search_type");

			// 마커 처리 부분까지
			Double latitude = Double.valueOf(searchedPlace.mapY); 
			Double longitude = Double.valueOf(searchedPlace.mapX); 
			LatLng branch_latlng = new LatLng(latitude, longitude);

			MarkerOptions searchMarker = new MarkerOptions().title(searchedPlace.name);
			if (isSearch) {
				// "_awaiter" must parse as an int, or a NumberFormatException escapes. A negative
				// value picks the icon from mapCategory and searchType. Example: awaiter "-1",
				// category "2", searchType 3 gives pin_icon_2.
				int remainder = Integer.valueOf(searchedPlace.awaiter);
				if (remainder < 0) {
					// 지점
					if (searchedPlace.mapCategory.equals("1")) {
						if (searchType == 3) {
							searchMarker.icon(BitmapDescriptorFactory.fromResource(R.drawable.pin_icon_2));
						} else if (searchType == 4) {
							searchMarker.icon(BitmapDescriptorFactory.fromResource(R.drawable.pin_icon_3));
						} else if (searchType == 5) {
							searchMarker.icon(BitmapDescriptorFactory.fromResource(R.drawable.pin_icon_4));
						} else {
							searchMarker.icon(BitmapDescriptorFactory.fromResource(R.drawable.pin_icon_1));
						}
					} else {
						// For any other category, type 4 gives pin_icon_3, type 5 gives
						// pin_icon_4, and everything else gives pin_icon_2.
						if (searchType == 4) {
							searchMarker.icon(BitmapDescriptorFactory.fromResource(R.drawable.pin_icon_3));
						} else if (searchType == 5) {
							searchMarker.icon(BitmapDescriptorFactory.fromResource(R.drawable.pin_icon_4));
						} else {
							searchMarker.icon(BitmapDescriptorFactory.fromResource(R.drawable.pin_icon_2));
						}
					}
					
				} else if (remainder >= 0 && remainder <= 7) {
					searchMarker.icon(BitmapDescriptorFactory.fromResource(R.drawable.pin_icon_1));
				} else if (remainder >= 8 && remainder <= 15) {
					searchMarker.icon(BitmapDescriptorFactory.fromResource(R.drawable.pin_icon_1));
				} else if (remainder >= 16) {
					searchMarker.icon(BitmapDescriptorFactory.fromResource(R.drawable.pin_icon_1));
				}				
			} else {
				// Branch overlay markers from the apartment screen always use pin_icon_1.
				searchMarker.icon(BitmapDescriptorFactory.fromResource(R.drawable.pin_icon_1));
			}
			searchMarker.position(branch_latlng);
			Marker savedMarker = map.addMarker(searchMarker);
			if (isSearch) {
				searchMarkers.put(savedMarker, searchedPlace);
			} else {
				branchMarkers.put(savedMarker, searchedPlace);
			} 
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

    /**
     * 현재위치 이미지 버튼 처리
     */
    private void refreshLocation(boolean reset) {
        // 새로운 지리정보를 재 가져온다!
        if (reset) {
            // The reload button restores the mode's default filters and unchecks the branch
            // overlay, then starts fresh location updates.
            if (isBranchMode()) {
                searchType = defaultSearchType;
                searchRange = defaultSearchRange;
            } else {
                searchRange = 2000;
                searchType = 2;
            }
            updateTypeButtons();
            updateRangeButtons();
            branchShowCheckBox.setChecked(false);
        } else if (isSearchMode() || isCouponMode()) {
            // Do nothing
        } else {
            // The location button in show modes redraws the pin and stored position without
            // starting location updates.
            if (map != null) {
                map.clear();
                drawLocationOverlay(currentLocation, true);
            }
            return;
        }
        // Ends in reloadMarkers, either from the first fix in onMyLocationChange or from the
        // 2-second fallback task.
        startLocationUpdates();
    }

    /**
     * Is Location SystemService agree
     * @return
     */
    private boolean isLocationAvailable() {
        // Needs both consent and at least one enabled GPS or network provider. For example,
        // consent given but both providers off returns false.
        return locationAgreed && (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                || locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER));
    }

    /**
     * 쿠폰/쿠폰단말 검색 결과 데이터를 가져와서 마커를 등록한다.
     * 
     * @param recJson
     */
	private void addCouponMarker(JSONObject recJson) {
		// Error handling is the same as in addAptMarker: a missing key skips the record, and a bad
		// coordinate is not caught.
		try {
			MapPlaceInfo searchedPlace = new MapPlaceInfo();
			searchedPlace.placeType = recJson.optString("_search_type");
			searchedPlace.placeCode = recJson.getString("_mng_no"); //매장관리번호
			searchedPlace.couponDivision = recJson.getString("_cpn_dscn"); //쿠폰구분 (COD)
			searchedPlace.couponNo = recJson.getString("_cpn_no"); //쿠폰번호
			searchedPlace.couponName = recJson.getString("_cpn_nm");//쿠폰매장명
			searchedPlace.couponNoticeStartDate = recJson.getString("_cpn_ntc_sdt"); //쿠폰게시시작일
			searchedPlace.couponNoticeEndDate = recJson.getString("_cpn_ntc_edt"); //쿠폰게시만료일
			searchedPlace.otpYn = recJson.getString("_otp_yn");//OTP사용여부
			searchedPlace.couponRegisterDate = recJson.getString("_cpn_rgs_dt"); //쿠폰등록일자
			searchedPlace.locationSeq = recJson.getString("_loc_crd_seq"); //위치순번
			searchedPlace.useOfferName = recJson.getString("_use_off_nm"); //사용오퍼명
			searchedPlace.mapX = recJson.getString("_map_x_pt"); //지도상 X좌표
			searchedPlace.mapY = recJson.getString("_map_y_pt"); //지도상 Y좌표
			searchedPlace.detailUrl = recJson.getString("_dtl_url");//url

			// 마커 처리 부분
			searchedPlace.name = (callerAction.equals(ACTION_COUPON_SEARCH)) ? searchedPlace.couponName : searchedPlace.useOfferName;

			Double latitude = Double.valueOf(searchedPlace.mapY); 
			Double longitude = Double.valueOf(searchedPlace.mapX); 
			
			LatLng branch_latlng = new LatLng(latitude, longitude);
			MarkerOptions searchMarker = new MarkerOptions().title(searchedPlace.name);

			// All coupon markers share pin_icon_6.
			searchMarker.icon(BitmapDescriptorFactory.fromResource(R.drawable.pin_icon_6));
			searchMarker.position(branch_latlng);
			Marker savedMarker = map.addMarker(searchMarker);
			searchMarkers.put(savedMarker, searchedPlace);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Location Information 이용에 동의하였는지 확인한다.
	 */
	private boolean checkLocationAgreement() {
		// Provider 체크
		if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
				&& !locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
			// Returns true, meaning the caller must stop. When both providers are off, only an
			// alert is shown, whether or not consent was given.
			CommonAlertDialog.showOkDialog(mContext, R.string.map_alert_title, new CommonAlertDialog.Callback() {
				@Override
				public void onClick(int which) {
				}
			});
			return true;
		}
		// 확인 받았을 때는 넘어감
		if (locationAgreed) {
			// False lets the clicked action go ahead.
			return false;
		} else {
			if (!agreementDialogShowing) {
				// The consent dialog is shown at most once at a time, and the click is dropped
				// either way. Confirming saves consent and starts updates; cancelling reloads, and
				// reloadMarkers then falls back to the default position.
				agreementDialogShowing = true;
				CommonAlertDialog.showOkCancelDialog(mContext, R.string.map_alert_agree, new CommonAlertDialog.Callback() {
					@Override
					public void onClick(int which) {
						if (which == DialogInterface.BUTTON_POSITIVE) { // confirmed
							locationAgreed = true;
							WooriPrefs.putMapAgreement(mContext, locationAgreed);
							startLocationUpdates();
						} else {
						    reloadMarkers(searchType, searchRange);
						}
						agreementDialogShowing = false;
					}
				});
			}

			return true;
		}
	}

	/** 지점 검색 모드 확인 */
	private boolean isSearchMode() {
		// 현재 모드
		if (callerAction == null || callerAction.length() == 0) {
			// Also turns a null or empty callerAction into branch search, as initState does.
			callerAction = ACTION_BRANCH_SEARCH;
		}
		return (callerAction.equals(ACTION_BRANCH_SEARCH) || callerAction.equals(ACTION_APART_SEARCH) || callerAction
				.equals(ACTION_COUPON_SEARCH));
	}

	/**
	 * Unlike isSearchMode, these call equals directly on callerAction and rely on initState having
	 * set it first.
	 */
	private boolean isBranchMode() {
		return (callerAction.equals(ACTION_BRANCH_SEARCH) || callerAction.equals(ACTION_BRANCH_SHOW));
	}
	private boolean isAptMode() {
		return (callerAction.equals(ACTION_APART_SEARCH) || callerAction.equals(ACTION_APART_SHOW));
	}
	private boolean isCouponMode() {
		return (callerAction.equals(ACTION_COUPON_SEARCH) || callerAction.equals(ACTION_COUPON_SHOW));
	}

	/**
	 * Runs once, from initMapOnce before loadMapFragment, so every field it sets exists before
	 * onMapReady can run.
	 */
	private void initState() {
		// 지점,Atm 검색 맵 아이콘 Items
		searchMarkers = new HashMap<Marker, MapPlaceInfo>();
		// 아파트 지점 검색 맵 아이콘 Items
		branchMarkers = new HashMap<Marker, MapPlaceInfo>();

		currentLocation = null;
		selectedPlace = null;
		selectedMarker = null;
		managementNo = "";

		/** start of map view components */
		map = null;
		rangeCircle = null;

		locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		// Returns only an enabled provider, or null when none is enabled.
		locationProvider = locationManager.getBestProvider(new Criteria(), true);

		// PASSIVE_PROVIDER only names the provider of this fixed Location object.
		defaultLocation = new Location(LocationManager.PASSIVE_PROVIDER);
		defaultLocation.setLatitude(DEFAULT_LATITUDE);
		defaultLocation.setLongitude(DEFAULT_LONGITUDE);

		waitingForLocation = false;
		agreementDialogShowing = false;
		refreshHandler = null;
		refreshTask = null;
		locationProgressDialog = null;
		resultList = null;
		// Looked up once here and reused by onClick, refreshLocation and toggleBranchOverlay.
		branchShowCheckBox = (CheckBox) findViewById(R.id.cb_branch_show);
		branchShowCheckBox.setChecked(false);

		// 요청 Activity 모드
		Intent intent = getIntent();
		callerAction = intent.getStringExtra("extra_action_data");
		if (callerAction == null || callerAction.length() == 0) {
			callerAction = ACTION_BRANCH_SEARCH;
		}

		if (isBranchMode()) {
			// These stored strings come from reloadMarkers via Integer.toString; a non-numeric
			// value would throw NumberFormatException here.
			searchRange = Integer.valueOf(WooriPrefs.getMapSearchRange(mContext));
			searchType = Integer.valueOf(WooriPrefs.getMapSearchType(mContext));
		} else {
			searchRange = 2000;
			searchType = 2;
		}

		// PostData 가져오기
		String postData = intent.getStringExtra("extra_post_data");
		// Parsed only when the extra is present. A JSON error leaves selectedPlace null, so the
		// show modes then draw no pin.
		if (postData != null && postData.length() > 0) {
			try {
				JSONObject dataJson = new JSONObject(postData);
				Logger.d(logTag, "Caller = " + callerAction + "\nMap Param=" + dataJson.toString(2));

				// BRANCH_SHOW reads the same keys as addBranchMarker, with placeType "1";
				// APART_SHOW below uses placeType "2" and the apartment keys.
				if (callerAction.equals(ACTION_BRANCH_SHOW)) {
					selectedPlace = new MapPlaceInfo();
					selectedPlace.placeType = "1";
					selectedPlace.placeCode = dataJson.getString("_br_cd");
					selectedPlace.mapX = dataJson.getString("_map_x_pt");
					selectedPlace.mapY = dataJson.getString("_map_y_pt");
					selectedPlace.name = dataJson.getString("_br_nm");
					selectedPlace.address = dataJson.getString("_addr");
					selectedPlace.telNoCall = dataJson.getString("_tel_no_call");
					selectedPlace.telNo = dataJson.getString("_tel_no");
					selectedPlace.detailUrl = dataJson.getString("_dtl_url");
					selectedPlace.awaiter = dataJson.getString("_awaiter");
					selectedPlace.is365 = dataJson.getString("_is_365");
					selectedPlace.isGlobal = dataJson.getString("_is_global");
					selectedPlace.is24Atm = dataJson.getString("_is_24atm");
					selectedPlace.mapCategory = dataJson.getString("_map_category");
					selectedPlace.searchType = dataJson.getString("_search_type");
				} else if (callerAction.equals(ACTION_APART_SHOW)) {
					selectedPlace = new MapPlaceInfo();
					selectedPlace.placeType = "2";
					selectedPlace.placeCode = dataJson.getString("_apt_dj_cd");
					selectedPlace.mapX = dataJson.getString("_map_x_pt");
					selectedPlace.mapY = dataJson.getString("_map_y_pt");
					selectedPlace.name = dataJson.getString("_apt_nm");
					selectedPlace.address = dataJson.getString("_bunji_txt");
					selectedPlace.detailUrl = dataJson.getString("_dtl_url");
					selectedPlace.aptPrimaryFlag = "0";
					selectedPlace.aptSecondaryFlag = "0";
				} else if (callerAction.equals(ACTION_COUPON_SHOW)) {
					// COUPON_SHOW keeps only the management number; its markers come from the
					// request in reloadMarkers.
					managementNo = dataJson.getString("_mng_no");
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * View 초기화
	 */
	private void setupViews() {
		TopNavigationBar topNavigationBar = (TopNavigationBar) findViewById(R.id.ll_top_navigation_bar);
		if (topNavigationBar != null) {
			topNavigationBar.setBarType(-1);
			// map_title_coupon is the fallback title, and it is the one COUPON_SHOW ends up with.
			int titid = R.string.map_title_coupon;
			if (callerAction.equals(ACTION_BRANCH_SEARCH) || callerAction.equals(ACTION_BRANCH_SHOW)) {
				titid = R.string.map_title_string;
			} else if (callerAction.equals(ACTION_APART_SEARCH) || callerAction.equals(ACTION_APART_SHOW)) {
				titid = R.string.map_title_apart;
			} else if (callerAction.equals(ACTION_COUPON_SEARCH)) {
				titid = R.string.map_title_search;
			} 
			topNavigationBar.setTitle(titid);
		}

		// The range spacer is visible only on tablets.
		if (SystemUtil.isTablet(mContext)) {
			findViewById(R.id.vw_range_space).setVisibility(View.VISIBLE);
		} else {
			findViewById(R.id.vw_range_space).setVisibility(View.GONE);
		}

		// Branch search shows the type and range rows, apartment search shows the link, info and
		// range rows, and coupon search hides all of these. All three search modes show the submit
		// bar and the location and search buttons.
		if (isSearchMode()) {
			if (callerAction.equals(ACTION_BRANCH_SEARCH)) {
				findViewById(R.id.ll_type_layout).setVisibility(View.VISIBLE);
				findViewById(R.id.ll_link_layout).setVisibility(View.GONE);
				findViewById(R.id.ll_info_layout).setVisibility(View.GONE);
				findViewById(R.id.ll_range).setVisibility(View.VISIBLE);
			} else if (callerAction.equals(ACTION_APART_SEARCH)) {
				findViewById(R.id.ll_type_layout).setVisibility(View.GONE);
				findViewById(R.id.ll_link_layout).setVisibility(View.VISIBLE);
				findViewById(R.id.ll_info_layout).setVisibility(View.VISIBLE);
				findViewById(R.id.ll_range).setVisibility(View.VISIBLE);
			} else {
				findViewById(R.id.ll_type_layout).setVisibility(View.GONE);
				findViewById(R.id.ll_link_layout).setVisibility(View.GONE);
				findViewById(R.id.ll_info_layout).setVisibility(View.GONE);
				findViewById(R.id.ll_range).setVisibility(View.GONE);
			}
			findViewById(R.id.ll_submit).setVisibility(View.VISIBLE);
			findViewById(R.id.img_btn_location).setVisibility(View.VISIBLE);
			findViewById(R.id.img_btn_search).setVisibility(View.VISIBLE);
		} else {
			// Show modes hide the filter rows and the submit bar entirely.
			findViewById(R.id.ll_type_layout).setVisibility(View.GONE);
			findViewById(R.id.ll_link_layout).setVisibility(View.GONE);
			findViewById(R.id.ll_info_layout).setVisibility(View.GONE);
			findViewById(R.id.ll_range).setVisibility(View.GONE);
			findViewById(R.id.ll_submit).setVisibility(View.GONE);
		}

		// Listeners are registered whether or not the views are visible; onClick dispatches on the
		// view id.
		findViewById(R.id.ll_apart_search_branch).setOnClickListener(this);
		findViewById(R.id.cb_branch_show).setOnClickListener(this);
		findViewById(R.id.btn_apart_search_link).setOnClickListener(this);

		findViewById(R.id.btn_all).setOnClickListener(this);
		findViewById(R.id.btn_branch).setOnClickListener(this);
		findViewById(R.id.btn_atm).setOnClickListener(this);
		findViewById(R.id.btn_gatm).setOnClickListener(this);
		findViewById(R.id.btn_24atm).setOnClickListener(this);
		findViewById(R.id.btn_airport).setOnClickListener(this);

		findViewById(R.id.img_btn_2km).setOnClickListener(this);
		findViewById(R.id.img_btn_1km).setOnClickListener(this);
		findViewById(R.id.img_btn_500m).setOnClickListener(this);

		findViewById(R.id.img_btn_location).setOnClickListener(this);
		findViewById(R.id.img_btn_search).setOnClickListener(this);
		findViewById(R.id.img_btn_reload).setOnClickListener(this);
	}

	/**
	 * 거리및 검색범위 선택된 이미지를 갱신한다.
	 */
	private void refreshFilterState() {
		updateTypeButtons();
		updateRangeButtons();

		// Show modes draw the pin right away, while search and coupon modes wait for a location
		// before drawing.
		if (isSearchMode() || isCouponMode()) {
			// Do nothing
		} else {
			drawLocationOverlay(null, true);
		}
	}

	/**
	 * 검색 타입 버튼의 선택을 표시한다.
	 */
	private void updateTypeButtons() {
		// All buttons are enabled first and then the current one is disabled, so the disabled
		// state marks the current choice. btn_airport is never disabled.
		findViewById(R.id.btn_all).setEnabled(true);
		findViewById(R.id.btn_branch).setEnabled(true);
		findViewById(R.id.btn_atm).setEnabled(true);
		findViewById(R.id.btn_gatm).setEnabled(true);
		findViewById(R.id.btn_24atm).setEnabled(true);
		findViewById(R.id.btn_airport).setEnabled(true);

		View selectedButton;
		if (searchType == 1) { // 1:전체
			selectedButton = findViewById(R.id.btn_all);
		} else if (searchType == 2) { // 2:지점
			selectedButton = findViewById(R.id.btn_branch);
		} else if (searchType == 3) { // 3:ATM
			selectedButton = findViewById(R.id.btn_atm);
		} else if (searchType == 4) { // 4:글로벌ATM
			selectedButton = findViewById(R.id.btn_gatm);
		} else { // 5:24시ATM
			selectedButton = findViewById(R.id.btn_24atm);
		}
		selectedButton.setEnabled(false);
	}

	/**
	 * 반경 거리버튼의 선택을 표시한다.
	 */
	private void updateRangeButtons() {
		findViewById(R.id.img_btn_2km).setEnabled(true);
		findViewById(R.id.img_btn_1km).setEnabled(true);
		findViewById(R.id.img_btn_500m).setEnabled(true);

		View selectedButton;
		if (searchRange == 2000) { // 2km
			selectedButton = findViewById(R.id.img_btn_2km);
		} else if (searchRange == 1000) { // 1km
			selectedButton = findViewById(R.id.img_btn_1km);
		} else { // 500M
			selectedButton = findViewById(R.id.img_btn_500m);
		}
		selectedButton.setEnabled(false);
	}

	/**
	 * Map 1회만 초기화한다.
	 */
	private void initMapOnce() {
		// onResume calls this on every resume, so the flag makes sure initState and the map
		// request run only once.
		if (!initialized) {
			initialized = true;

			initState();

			loadMapFragment();
		}
	}

	/**
	 * Map 프래그먼트을 가져와서 대입처리한다.
	 */
	private void loadMapFragment() {
		SupportMapFragment mapFrag = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map_viewer);
		// onMapReady is called later with the map; until then the map field stays null and
		// map-dependent methods return early.
		mapFrag.getMapAsync(this);
	}

	/**
	 * 합의된 경우에는 즉시 서비스, 미동의시에는 확인창을 보여준다.
	 */
	private void checkAgreementAndLocate() {
		// locationManager is null only before initState has run.
		if (locationManager == null) {
			return;
		}

		if (!locationAgreed) {
			if (!agreementDialogShowing) {
				agreementDialogShowing = true;
				// The same consent dialog as in checkLocationAgreement, but without the provider
				// check first.
				CommonAlertDialog.showOkCancelDialog(mContext, R.string.map_alert_agree, new CommonAlertDialog.Callback() {
					@Override
					public void onClick(int which) {
						if (which == DialogInterface.BUTTON_POSITIVE) { // confirmed
							locationAgreed = true;
							WooriPrefs.putMapAgreement(mContext, locationAgreed);
							startLocationUpdates();
						} else {
						    reloadMarkers(searchType, searchRange);
						}
						agreementDialogShowing = false;
					}
				});
			}
		} else {
			// 위치 서비스 설정
			startLocationUpdates();
		}
	}

	/**
	 * 위치 갱신을 요청한다.2초 소요
	 */
	private void startLocationUpdates() {
		// Without a map there is nothing to draw, so nothing happens.
		if (map == null) {
			return;
		}

		waitingForLocation = true;

		// If location cannot be used, this reloads at once, and reloadMarkers moves the camera to
		// the default position.
		if (!isLocationAvailable()) {
			waitingForLocation = false;
			reloadMarkers(searchType, searchRange);
			return;
		}

		if (map != null) {
			// Turns on the map's location layer; its fixes are delivered to onMyLocationChange.
			map.setMyLocationEnabled(true);
			map.setOnMyLocationChangeListener(this);
		}

        // Default waiting for 2 seconds
        refreshTask = new Runnable() {
            // Runs if no fix arrives within 2000 ms: it closes the progress dialog and reloads
            // with whatever currentLocation holds.
            @Override
            public void run() {
                if (locationProgressDialog != null) {
                    locationProgressDialog.dismiss();
                    locationProgressDialog = null;
                }

                waitingForLocation = false;
                reloadMarkers(searchType, searchRange);
            }
        };

        // A new Handler bound to the calling thread's looper; the previous reference, if any, is
        // simply replaced.
        refreshHandler = new Handler();
        refreshHandler.postDelayed(refreshTask, 2000);


		// Start show progress dialog
		locationProgressDialog = new ProgressDialog(mContext);
		locationProgressDialog.setTitle(R.string.alert_title_info);
		locationProgressDialog.setMessage("현재 위치 정보를 가져오는 중입니다.");
		locationProgressDialog.setIndeterminate(true);
		locationProgressDialog.setCancelable(true);
		// Cancelling removes the pending fallback and clears waitingForLocation. No search then
		// runs until the user acts, and later fixes only update currentLocation.
		locationProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				locationProgressDialog.dismiss();

				if (refreshHandler != null) {
					refreshHandler.removeCallbacks(refreshTask);
					refreshHandler = null;
				}
				waitingForLocation = false;
			}
		});
		locationProgressDialog.show();
	}

	/**
	 * 지점 overlay 표시
	 */
	private void toggleBranchOverlay() {
		try {
			// Only apartment search has a branch overlay; in every other mode this does nothing.
			if (callerAction.equals(ACTION_APART_SEARCH)) {
				// Flips the checkbox, which onClick restored to its earlier state, so this method
				// alone decides the new value.
				if (branchShowCheckBox.isChecked()) {
					branchShowCheckBox.setChecked(false);
				} else {
					branchShowCheckBox.setChecked(true);
				}

				// 현재 위치를 그린다.
				map.clear();
				searchMarkers.clear();
				branchMarkers.clear();
				drawLocationOverlay(currentLocation, true);

				// Needs resultList from an earlier apartment search. Before that, it is null and
				// no apartment markers are added.
				for (int i = 0; resultList != null && i < resultList.length(); i++) {
					addAptMarker(resultList.getJSONObject(i));
				}

				if (branchShowCheckBox.isChecked()) {
					JSONObject requestMessage = new JSONObject();
					// Branches are requested with type 2 and the current searchRange around
					// currentLocation.
					requestMessage.put("_search_type", Integer.toString(2));
					requestMessage.put("_range", Integer.toString(searchRange));
					requestMessage.put("_map_y_pt", Double.toString(currentLocation.getLatitude()));
					requestMessage.put("_map_x_pt", Double.toString(currentLocation.getLongitude()));
					String action = "SCCNT0010";

					NetworkRequest networkReq = new NetworkRequest(this);
					networkReq.requestJson(action, requestMessage, new JSONResponseHandler(this) {
						@Override
						public void onReceive(String serviceId, String resultCode, int nRows, String message, JSONObject dataRecord) {
							if ("0000".equals(resultCode)) {
								try {
									JSONArray branchList = dataRecord.getJSONArray("_info_list");
									if (branchList == null || branchList.length() == 0) {
										ToastManager.show(mContext, "주변에 등록된 영업점이 없습니다.");
									} else {
										Logger.d(logTag, "=========== Branch Count = " + branchList.length());
										for (int i = 0; i < branchList.length(); i++) {
											JSONObject recJson = branchList.getJSONObject(i);
											// Branch records are added with isSearch false, so
											// they go into branchMarkers.
											addBranchMarker(recJson, false);
										}
									}
								} catch (JSONException e) {
									e.printStackTrace();
								}
							}
						}
					});
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 기본 위치로 이동
	 */
	private void moveToDefaultLocation() {
		// Recreates defaultLocation only if it is null. The map is used without a check, and
		// callers reach this only through reloadMarkers after its map check.
		if (defaultLocation == null) {
			defaultLocation = new Location(LocationManager.PASSIVE_PROVIDER);
			defaultLocation.setLatitude(DEFAULT_LATITUDE);
			defaultLocation.setLongitude(DEFAULT_LONGITUDE);
		}

		LatLng latLng = new LatLng(DEFAULT_LATITUDE, DEFAULT_LONGITUDE);
		map.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 15));
	}

	@Override
	public void finish() {
		super.finish();
	}

	@Override
	public View getInfoContents(Marker marker) {
		// Returning null here lets getInfoWindow supply the whole window.
		return null;
	}

	@Override
	public View getInfoWindow(Marker marker) {
		// Lookup order: searchMarkers in search modes, then selectedMarker to selectedPlace, then
		// searchMarkers, then branchMarkers. atmItem stays true for branchMarkers items and items
		// in branch modes, which get the detailed layout; other modes get the name-only layout.
		MapPlaceInfo searchedItem = null;
		boolean atmItem = true;

		if (isSearchMode()) {
			searchedItem = searchMarkers.get(marker);
		}
        if (searchedItem == null) {
            if (marker.equals(selectedMarker)) {
                if (selectedPlace == null) {
					return null;
				}

				searchedItem = selectedPlace;
			} else {
				searchedItem = searchMarkers.get(marker);
			}
		}
		if (searchedItem == null) {
			searchedItem = branchMarkers.get(marker);
			if (searchedItem == null) {
				return null;
			}
		} else if (isBranchMode()){
			atmItem = true;
		} else {
			atmItem = false;
		}

		// 주소지 설정
		View infoViewer;
		if (atmItem) {
			infoViewer = getLayoutInflater().inflate(R.layout.item_wr_map_item, null);

			TextView textView = (TextView) infoViewer.findViewById(R.id.tv_name);
			textView.setText(searchedItem.name);
			textView = (TextView) infoViewer.findViewById(R.id.tv_address);
			textView.setText(searchedItem.address);
			textView = (TextView) infoViewer.findViewById(R.id.tv_number);
			textView.setText(searchedItem.telNoCall);

			// && binds tighter than ||, so the branch icon shows for category "1", or for category
			// "2" with is365 "1".
			if (searchedItem.mapCategory.equals("1") || searchedItem.mapCategory.equals("2") && searchedItem.is365.equals("1")) {
				infoViewer.findViewById(R.id.img_view_branch).setVisibility(View.VISIBLE);
			} else {
				infoViewer.findViewById(R.id.img_view_branch).setVisibility(View.GONE);
			}
			// The ATM icon shows when is365 is "1" or "2".
			if (searchedItem.is365.equals("1") || searchedItem.is365.equals("2")) {
				infoViewer.findViewById(R.id.img_view_atm).setVisibility(View.VISIBLE);
			} else {
				infoViewer.findViewById(R.id.img_view_atm).setVisibility(View.GONE);
			}
			if (searchedItem.isGlobal.equals("1")) {
				infoViewer.findViewById(R.id.img_view_gatm).setVisibility(View.VISIBLE);
			} else {
				infoViewer.findViewById(R.id.img_view_gatm).setVisibility(View.GONE);
			}
			if (searchedItem.is24Atm.equals("1")) {
				infoViewer.findViewById(R.id.img_view_24atm).setVisibility(View.VISIBLE);
			} else {
				infoViewer.findViewById(R.id.img_view_24atm).setVisibility(View.GONE);
			}
		} else {
			infoViewer = getLayoutInflater().inflate(R.layout.item_wr_map_place, null);
			TextView textView = (TextView) infoViewer.findViewById(R.id.tv_name);
			textView.setText(searchedItem.name);
		}

		View arrow = (infoViewer.findViewById(R.id.iv_item_arrow));
		// The arrow appears only in search modes, matching onInfoWindowClick, which ignores clicks
		// in other modes.
		if (!isSearchMode()) {
			arrow.setVisibility(View.GONE);
		} else {
			arrow.setVisibility(View.VISIBLE);
		}

		return infoViewer;
	}

	@Override
	public void onBackPressed() {
		// Search modes use the default back handling; show modes call finish.
		if (isSearchMode()) {
			super.onBackPressed();
		} else {
			finish();
		}
	}

	@Override
	public void onClick(View view) {
		// These locals shadow the fields. Cases that break pass them to reloadMarkers at the end;
		// the other cases return early.
		int searchType = 0;
		int searchRange = 0;

		switch (view.getId()) {
		// With no break, control falls into the row case below, so the checkbox and the row run
		// the same consent check and toggle.
		case R.id.cb_branch_show:
			// The checkbox toggles itself before this listener; restore it so toggleBranchOverlay decides.
			branchShowCheckBox.setChecked(!branchShowCheckBox.isChecked());
		case R.id.ll_apart_search_branch:
			if (checkLocationAgreement()) {
				return;
			}
			// 지점 오버레이 표시로 동작함
			toggleBranchOverlay();
			return;
		case R.id.btn_apart_search_link:
			goPage(StartingInfo.getInstance().getIWebAction("LINK_SEARCH_BRCH"));
			return;
		// Each type button keeps the current range; the range buttons further down keep the
		// current type.
		case R.id.btn_all:
			if (checkLocationAgreement()) {
				return;
			}
			searchType = 1;
			searchRange = this.searchRange;
			break;
		case R.id.btn_branch:
			if (checkLocationAgreement()) {
				return;
			}
			searchType = 2;
			searchRange = this.searchRange;
			break;
		case R.id.btn_atm:
			if (checkLocationAgreement()) {
				return;
			}
			searchType = 3;
			searchRange = this.searchRange;
			break;
		case R.id.btn_gatm:
			if (checkLocationAgreement()) {
				return;
			}
			searchType = 4;
			searchRange = this.searchRange;
			break;
		case R.id.btn_24atm:
			if (checkLocationAgreement()) {
				return;
			}
			searchType = 5;
			searchRange = this.searchRange;
			break;
		// The airport button opens a web page instead of filtering markers.
		case R.id.btn_airport:
			goPage(StartingInfo.getInstance().getIWebAction("LINK_AP_BRCH"));
			return;
		// Reload resets the filters before locating; the location button keeps them.
		case R.id.img_btn_reload:
			if (checkLocationAgreement()) {
				return;
			}
			refreshLocation(true);
			return;
		case R.id.img_btn_location:
			if (checkLocationAgreement()) {
				return;
			}
			refreshLocation(false);
			return;
		// Opens the mode's web search page, with no consent check.
		case R.id.img_btn_search:
			if (isBranchMode()) {
				goPage(StartingInfo.getInstance().getIWebAction("LINK_SEARCH_BRCH"));
			} else if (isAptMode()) {
				goPage(StartingInfo.getInstance().getIWebAction("LINK_LON_AREA"));
			} else {
				goPage(StartingInfo.getInstance().getIWebAction("LINK_SEARCH_COUPON"));
			}
			return;
		// Changing the range also unchecks the branch overlay, because reloadMarkers clears the
		// map anyway.
		case R.id.img_btn_1km:
			if (checkLocationAgreement()) {
				return;
			}
			branchShowCheckBox.setChecked(false);
			searchType = this.searchType;
			searchRange = 1000;
			break;
		case R.id.img_btn_2km:
			if (checkLocationAgreement()) {
				return;
			}
			branchShowCheckBox.setChecked(false);
			searchType = this.searchType;
			searchRange = 2000;
			break;
		case R.id.img_btn_500m:
			if (checkLocationAgreement()) {
				return;
			}
			branchShowCheckBox.setChecked(false);
			searchType = this.searchType;
			searchRange = 500;
			break;
		// Clicks from any other view are ignored.
		default:
			return;
		}

		reloadMarkers(searchType, searchRange);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_wr_map_viewer);

		// initialized is reset so the first onResume builds the map. Consent is read here, before
		// initState runs.
		initialized = false;
		locationAgreed = WooriPrefs.getMapAgreement(mContext);
	}

	@Override
	public void onInfoWindowClick(Marker marker) {
		// Only search modes react to info window clicks; in show modes the window is
		// informational.
		if (!isSearchMode()) {
			return;
		}

		MapPlaceInfo searchedItem = null;
		String linkUrl;

		boolean atmItem = false;

		if (marker.equals(selectedMarker)) {
			// Detail URLs are relative and are prefixed with Constants.SITE_DOMAIN_URL.
			linkUrl = Constants.SITE_DOMAIN_URL + selectedPlace.detailUrl;
		} else {
			searchedItem = searchMarkers.get(marker);
			if (searchedItem == null) {
				searchedItem = branchMarkers.get(marker);
				if (searchedItem == null) {
					return;
				}
				atmItem = true;
			}
			linkUrl = Constants.SITE_DOMAIN_URL + searchedItem.detailUrl;
		}

		// 링크 페이지 이동
		((SmartPageActivity) mContext).goWeb(linkUrl);
		// Only branchMarkers items set atmItem. Opening one removes the apartment map page from
		// the page stack and finishes this screen.
		if (atmItem) {
			// 아파트 지도 페이지를 스택에서 제거하고 종료한다.
			int pageID = NativePageLink.getPageID("ACTION_MAP_APT");
			mPageStack.removeRecentNativePageInfo(pageID);
			finish();
		}
	}

	@Override
	public void onMapReady(GoogleMap gmap) {
        // If no map is given, only a log line is written and the screen stays without listeners or
        // views set up.
        map = gmap;
		if (map == null) {
			Logger.d(logTag, "Can't create the map");
			return;
		}

		/* 일반 지도로 시작, MapTypeNone 이면 지도가 안보임 */
		map.setMapType(GoogleMap.MAP_TYPE_NORMAL);

		/* 기본 ZoomControl 비활성화 */
		map.getUiSettings().setZoomControlsEnabled(false);

		/* 지도 회전 비활성화 */
		map.getUiSettings().setRotateGesturesEnabled(false);

		/* 기본 현재 위치 이동 버튼 비활성화 */
		map.getUiSettings().setMyLocationButtonEnabled(false);

		/* Marker 클릭시 이벤트 */
		map.setOnMarkerClickListener(this);

		/* 주소 표시 */
		map.setInfoWindowAdapter(this);
		// Listeners and the adapter are attached before setupViews and refreshFilterState draw
		// anything.
		map.setOnInfoWindowClickListener(this);

		// 맵 기본 컨트롤 할당
		setupViews();

		// 필터 적용
		refreshFilterState();

		// Location Service 처리
		if (isSearchMode() || isCouponMode()) {
			// 합의된 경우 바로 서비스 시작
			checkAgreementAndLocate();
		}
	}

	@Override
	public boolean onMarkerClick(Marker marker) {
		// Returning true consumes the click, so no info window opens; false lets the map show it.
		// A null provider makes every click consumed.
		if (map == null || locationProvider == null) {
			return true;
		}

		if (selectedMarker != null && marker.equals(selectedMarker)) {
			return false; // show info window
		}

		MapPlaceInfo searchedItem = searchMarkers.get(marker);
        if (searchedItem == null) {
            // When the marker is not in searchMarkers, the info window opens only for a marker
            // found in branchMarkers.
            if (branchMarkers.size() <= 0) {
				return true;
			}

			searchedItem = branchMarkers.get(marker);
			return (searchedItem == null);
		}

		return false; // show info window
	}

	@Override
	public void onMyLocationChange(Location location) {
		// Fixes are ignored entirely without consent or an enabled provider.
		if (!isLocationAvailable()) {
			Logger.d(logTag, "============ LocationChange - Ignore");
			return;
		}
		// Every non-null fix updates currentLocation, even when no search is waiting for it.
		if (location != null) {
			currentLocation = location;
		}
		Logger.d(logTag, "============ LocationChange : Latitude=" + currentLocation.getLatitude() + ",Longitude="
				+ currentLocation.getLongitude());
		// Only a fix that arrives while waitingForLocation is set triggers a redraw.
		if (!waitingForLocation) {
			return;
		}
		waitingForLocation = false;

		if (locationProgressDialog != null) {
			locationProgressDialog.dismiss();
			locationProgressDialog = null;
		}

		// Without a pending fallback, only the overlay is redrawn at the fix. With one, the
		// fallback is cancelled and the full reload runs now instead of after 2 seconds.
		if (refreshHandler == null) {
			drawLocationOverlay(location, true);
		} else {
			refreshHandler.removeCallbacks(refreshTask);
			refreshHandler = null;
			reloadMarkers(searchType, searchRange);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		/* Play Service 사용 가능 여부 확인 후 Map 표시 */
		if (false == initialized)
		{
	        // Checked only while not yet initialized; any non-zero code means Play Services cannot
	        // be used.
	        int isAvailable = GooglePlayServicesUtil.isGooglePlayServicesAvailable(getApplicationContext());
	        
	        if (isAvailable != 0)
	        {
	        	TopNavigationBar topNavigationBar = (TopNavigationBar) findViewById(R.id.ll_top_navigation_bar);
	    		if (topNavigationBar != null) {
	    			topNavigationBar.setBarType(-1);
	    			topNavigationBar.setTitle(R.string.map_title_coupon);
	    							
	    		}
	    		
	        	// The returned dialog is shown when one is available.
	        	Dialog errorDialog = GooglePlayServicesUtil.getErrorDialog(isAvailable, this, 0);
	        	// getErrorDialog can return null, in which case only the hidden controls remain.
	        	if (errorDialog != null) {
	        		errorDialog.show();
	        	}
	        	
	        	/* NOTE : Error Dialog를 출력하고 초기화 되지 않은 상태이면 지도 표시하지 않음 */
				findViewById(R.id.ll_type).setVisibility(View.INVISIBLE);
				findViewById(R.id.ll_range).setVisibility(View.INVISIBLE);
				findViewById(R.id.ll_submit).setVisibility(View.INVISIBLE);
				
				findViewById(R.id.ll_link_layout).setVisibility(View.INVISIBLE);
				findViewById(R.id.ll_info_layout).setVisibility(View.INVISIBLE);
	        	
        		// Returning here skips initMapOnce, so the map is never requested and the next
        		// onResume checks again.
        		return;
	        }
	        else
	        {
				// The rows are made visible before initMapOnce; setupViews in onMapReady later
				// hides the ones the mode does not use.
				findViewById(R.id.ll_type).setVisibility(View.VISIBLE);
				findViewById(R.id.ll_range).setVisibility(View.VISIBLE);
				findViewById(R.id.ll_submit).setVisibility(View.VISIBLE);
				
				findViewById(R.id.ll_link_layout).setVisibility(View.VISIBLE);
				findViewById(R.id.ll_info_layout).setVisibility(View.VISIBLE);
	        }
		}
		
		// Repeated resumes do nothing here once initialized is set.
		initMapOnce();
	}
}
