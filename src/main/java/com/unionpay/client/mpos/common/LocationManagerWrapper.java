/*
 * Records the device location into SessionManager and preferences on a five-minute cycle. The
 * singleton picks the network provider when it is enabled at creation, otherwise GPS, and keeps
 * that choice. startPolling launches a thread that sleeps 300000 ms (5 minutes) and then messages
 * a Handler; the handler stores the last known fix and registers a listener that saves the next
 * fresh fix and unregisters itself, so each cycle yields at most one new update.
 */
package com.unionpay.client.mpos.common;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.unionpay.client.mpos.model.SessionManager;
import com.unionpay.client.mpos.util.Logger;
import com.unionpay.client.mpos.util.StringUtils;

import java.text.SimpleDateFormat;
import java.util.Date;

public final class LocationManagerWrapper
{
	/**
	 * Replaced on every getInstance call; saveLocation uses it to initialise preferences.
	 */
	private static Context appContext; // 应用上下文
	
	// 首选包装
	PreferenceStore prefs;
	
	private static LocationManagerWrapper instance;
	
	private boolean active = true;

	LocationManager locationManager;

	// 位置信息提供者：网络还是GPS
	private String provider;

	// 位置信息变更监听器
	LocationListener locationListener;

	/**
	 * 获得LocationManagerWrapper单例
	 */
	public static LocationManagerWrapper getInstance(Context context)
	{
		if (instance == null)
		{
			// Manager, provider and listener are set only on the first call; later calls only
			// refresh appContext.
			instance = new LocationManagerWrapper();
			instance.locationManager = (LocationManager) context
					.getSystemService(Context.LOCATION_SERVICE);
			if (instance.locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER))
			{
				instance.provider = LocationManager.NETWORK_PROVIDER; // 使用网络位置信息
			}
			else
			{
				instance.provider = LocationManager.GPS_PROVIDER; // 使用GPS位置信息
			}
			Logger.debug("LocationManagerWrapper", "best is : " + instance.provider);
			instance.locationListener = new LocationListener()
			{
				@Override
				public void onLocationChanged(Location location)
				{
					Logger.debug("LocationManagerWrapper", "onLocationChanged");
					instance.saveLocation(location);
					// Unregistering after the first fix turns each requestLocationUpdates call
					// into a single update.
					instance.locationManager.removeUpdates(instance.locationListener);
				}

				@Override
				public void onProviderDisabled(String provider)
				{
					Logger.debug("LocationManagerWrapper", "onProviderDisabled");
				}

				@Override
				public void onProviderEnabled(String provider)
				{
					Logger.debug("LocationManagerWrapper", "onProviderEnabled");
				}

				@Override
				public void onStatusChanged(String provider, int status, Bundle extras)
				{
					Logger.debug("LocationManagerWrapper", "onStatusChanged");
				}
			};
		}
		appContext = context;
		return instance;
	}
	
	/**
	 * 私有构造方法
	 */
	private LocationManagerWrapper()
	{
	}
	
	/**
	 * 将位置信息临时保持到Session
	 */
	private void saveLocation(Location location)
	{
		if (location != null)
		{
			double latitude = location.getLatitude();
			double longitude = location.getLongitude();
			Date date = new Date();

			// Only fixes with non-negative latitude and longitude are kept, e.g. 39.9/116.4 is
			// stored but -33.8/151.2 is skipped entirely.
			if (!(latitude < 0) && !(longitude < 0))
			{
				String latitude1 = Double.toString(latitude);
				String longitude1 = Double.toString(longitude);
				// Uses the default locale and time zone, giving a 14-digit local time string.
				SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
				String posiGetTm = sdf.format(date);
				SessionManager.getInstance().put("latitude", StringUtils.formatCoordinate(latitude1));
				SessionManager.getInstance().put("longitude", StringUtils.formatCoordinate(longitude1));
				SessionManager.getInstance().put("posiGetTm", posiGetTm);

				// Preferences are updated only when the formatted longitude differs from this
				// literal; SessionManager keeps the new values either way.
				if (!"0000000000".equals(SessionManager.getInstance().getString("longitude")))
				{
					String longitude2 = SessionManager.getInstance().getString("longitude");
					String latitude2 = SessionManager.getInstance().getString("latitude");
					String posiGetTm1 = SessionManager.getInstance().getString("posiGetTm");
					// Initialising here needs appContext, so getInstance must have run before any
					// fix arrives.
					this.prefs = PreferenceStore.getInstance().init(appContext);
					this.prefs.remove("longitude");
					this.prefs.putString("longitude", longitude2);
					this.prefs.remove("latitude");
					this.prefs.putString("latitude", latitude2);
					this.prefs.remove("posiGetTm");
					this.prefs.putString("posiGetTm", posiGetTm1);
				}
			}
		}
	}
	
	/**
	 * 网络和GPS定位是否均不可用
	 */
	public boolean isLocationUnavailable()
	{
		// True only when neither provider is enabled; hasAnyProvider instead checks whether they
		// exist at all.
		if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
				|| locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER))
		{
			return false;
		}
		else
		{
			return true;
		}
	}
	
	/**
	 * 是否存在网络或GPS定位提供者
	 */
	public boolean hasAnyProvider()
	{
		if (locationManager.getAllProviders().contains(LocationManager.NETWORK_PROVIDER)
				|| locationManager.getAllProviders().contains(LocationManager.GPS_PROVIDER))
		{
			return true;
		}
		else
		{
			return false;
		}
	}

	
	/**
	 * 定位管理Handler
	 */
	Handler handler = new Handler()
	{
		// Created while getInstance builds the instance, so it binds to that thread's Looper; the
		// first getInstance must run on a thread with one, and the location callbacks registered
		// here arrive on it too.
		@Override
		public void handleMessage(Message msg)
		{
			super.handleMessage(msg);
			Logger.debug("LocationManagerWrapper", locationManager.getAllProviders().toString());
			try
			{
				// The provider chosen at creation must both exist and be enabled; otherwise this
				// cycle does nothing.
				if (locationManager != null
						&& locationManager.getAllProviders().contains(provider)
						&& locationManager.isProviderEnabled(provider))
				{
					saveLocation(locationManager.getLastKnownLocation(provider));
					// Clears any pending registration before asking again with minTime and
					// minDistance of 0, so the listener waits for the next available fix.
					locationManager.removeUpdates(locationListener);
					locationManager
							.requestLocationUpdates(provider, 0, 0, locationListener);
				}
			}
			catch (Exception e)
			{
				// Any exception from the location calls is logged and the cycle continues.
				e.printStackTrace();
			}
		}
	};

	
	/**
	 * 定时任务线程
	 */
	private Thread pollThread;
	
	/**
	 * 启动定时任务线程
	 */
	public void startPolling() {
		// Only one thread is started per instance; the first message comes five minutes after this
		// call, not immediately.
		if (pollThread == null) {
			pollThread = new Thread(new PollRunnable());
			pollThread.start();
		}
	}

	/**
	 * 开启定时任务，每5分钟触发一次定位
	 */
	final class PollRunnable implements Runnable
	{
		@Override
		public void run()
		{
			while (active)
			{
				try
				{
					// An interrupt is logged and the loop sleeps again while active stays true.
					Thread.sleep(300000);
					Message msg = new Message();
					msg.what = 1;
					handler.sendMessage(msg);
				}
				catch (InterruptedException e)
				{
					e.printStackTrace();
				}
			}
		}
	}

}
