/*
 * Polls a WebView for its current certificate and calls the listener when the issuer organization
 * or subject common name falls outside fixed regex allowlists. startChecking schedules a Timer
 * task every intervalMs that only posts message 1 to the Handler. The Handler then reads the
 * certificate and runs verifyCertificate on the Looper thread the checker was built on, which must
 * therefore have a Looper. lastCertificate is the shared state that lets an unchanged certificate
 * object skip re-verification. stopChecking cancels the Timer, and a later startChecking builds a
 * fresh one.
 */
package com.unionpay.client.mpos.utils;

import android.net.http.SslCertificate;
import android.os.Handler;
import android.os.Message;
import android.webkit.WebView;

import com.unionpay.client.mpos.util.Logger;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Pattern;

/**
 * 证书发布主体校验
 */
public final class CertificateChecker {
	/***********************************************************************
	 * private data
	 ***********************************************************************/
	private WebView webView;
	private CertificateErrorListener listener;
	private CertificateHandler handler;

	private int intervalMs = 100;
	private Timer timer;
	private CertificateCheckTask checkTask;

	/**
	 * Compared by reference, not by content, so only the identical object skips the checks.
	 */
	private SslCertificate lastCertificate;

	/***********************************************************************
	 * interface
	 ***********************************************************************/
	public interface CertificateErrorListener {
		/**
		 * 当证书不可信时，会被调用
		 */
		public void onCheckWebViewCertificateError(SslCertificate certificate);
	}

	/***********************************************************************
	 * constructor
	 ***********************************************************************/
	public CertificateChecker(WebView webView, CertificateErrorListener listener) {
		this.webView = webView;
		this.listener = listener;
		this.handler = new CertificateHandler();
	}

	/***********************************************************************
	 * private methods
	 ***********************************************************************/
	private boolean verifyCertificate(SslCertificate certificate) {
		
		// 与上次校验的证书相同时直接通过，否则重新校验
		boolean certificateOK = lastCertificate == certificate;
		if (certificateOK) {
			return true;
		}
		// update status
		lastCertificate = certificate;
		SslCertificate.DName issuedBy = certificate.getIssuedBy();
		SslCertificate.DName issuedTo = certificate.getIssuedTo();

		// check issued by
		certificateOK = false;

		List<String> validIssuedBy = new ArrayList<String>(0);
		validIssuedBy.add("GeoTrust Inc\\.|VeriSign\\\\, Inc\\.|Symantec Corporation");
		for (int i = 0; i < validIssuedBy.size(); i++) {
			String regex = validIssuedBy.get(i);
			// matches() needs the whole organization name to fit one alternative, so a name that
			// merely contains an allowed organization fails.
			certificateOK = Pattern.compile(regex).matcher(issuedBy.getOName())
					.matches();
			if (certificateOK) {
				break;
			}
		}
		if (!certificateOK) {
			// A failed issuer check returns false without looking at the subject.
			return certificateOK;
		}

		// check issued to
		certificateOK = false;
		List<String> validIssuedTo = new ArrayList<String>(0);
		validIssuedTo.add(".*(\\.mpos-service\\.example|\\.card-network\\.example|\\.card-network-cn\\.example|\\.card-network-secure\\.example|\\.mpos-service-net\\.example)");
		for (int i = 0; i < validIssuedTo.size(); i++) {
			String regex = validIssuedTo.get(i);
			// The common name must end in a listed suffix with its leading dot:
			// "pay.mpos-service.example" passes, but the bare "mpos-service.example" does not.
			certificateOK = Pattern.compile(regex)
					.matcher(issuedTo.getCName()).matches();
			if (certificateOK) {
				break;
			}
		}

		return certificateOK;
	}

	/***********************************************************************
	 * public methods
	 ***********************************************************************/
	public void startChecking() {
		if (null == timer) {
			timer = new Timer();
		}
		checkTask = new CertificateCheckTask();
		// The first run is immediate, then it repeats every intervalMs.
		timer.schedule(checkTask, 0, intervalMs);
	}

	public void stopChecking() {
		if (null != timer) {
			// A cancelled Timer cannot take new tasks, so the field is nulled to make
			// startChecking create a new one.
			timer.cancel();
		}
		timer = null;
	}

	/***********************************************************************
	 * class
	 ***********************************************************************/
	private final class CertificateCheckTask extends TimerTask {

		@Override
		public void run() {
			// Runs on the Timer's background thread, so it only posts; all WebView access happens
			// in handleMessage.
			handler.sendEmptyMessage(1);
		}
	}

	private final class CertificateHandler extends Handler {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 1:
				SslCertificate cert = webView.getCertificate();
				if (null != cert) {
					Logger.log("mywebview", webView.getUrl() + " "
							+ cert.toString());
					boolean certificateIsValid = verifyCertificate(cert);
					if (!certificateIsValid && null != listener) {
						listener.onCheckWebViewCertificateError(cert);
					}
				} else {
					// A missing certificate is only logged, and the listener is not called.
					Logger.log("mywebview", webView.getUrl()
							+ " certificate 为空");
				}
				break;
			}
		}
	}
}
