/*
 * Receives reader operation outcomes through callbacks. onError is the only abstract method, so
 * each concrete listener must handle errors. Every success callback has an empty body, so a
 * subclass overrides only the events it cares about, and any callback it does not override is
 * silently ignored.
 */
package com.unionpay.client.mpos.sdk.controller;

import com.unionpay.client.mpos.sdk.command.result.BitmapResponse;
import com.unionpay.client.mpos.sdk.command.result.DetailedResult;
import com.unionpay.client.mpos.sdk.command.result.DeviceVersionResponse;
import com.unionpay.client.mpos.sdk.command.result.EmptyResult;
import com.unionpay.client.mpos.sdk.command.result.ExtendedResponse;
import com.unionpay.client.mpos.sdk.command.result.KeyInfoResponse;
import com.unionpay.client.mpos.sdk.command.result.LengthPrefixedResult;
import com.unionpay.client.mpos.sdk.command.result.PlaceholderResult;
import com.unionpay.client.mpos.sdk.command.result.SequencedResponse;
import com.unionpay.client.mpos.sdk.command.result.StatusKeysResult;
import com.unionpay.client.mpos.sdk.command.result.TlvResult;
import com.unionpay.client.mpos.sdk.command.result.TransactionResponse;
import com.unionpay.client.mpos.sdk.device.TradeIcData;

import java.util.Map;

/**
 * 设备操作监听类。
 */
public abstract class TradeListener {
	/**
	 * Errors get no default handling, and each implementation must decide how to react to the code
	 * and message.
	 */
	public abstract void onError(int errorCode, String errorMessage);

	public void onDisplaySuc() {
	}

	public void onDelPBOCOfflineTransDetailSuc() {
	}

	public void onResetSuc() {

	}

	public void onConnectSuc() {

	}

	public void onInputPinSuc(StatusKeysResult result) {

	}

	public void onDisperseWKSuc() {

	}

	public void onDetectIC_Card(byte cardType) {

	}

	public void onEncryptUserSucc(SequencedResponse ksnTrackPvnAesCvn) {

	}

	public void onReadTrackSucc(DetailedResult track) {

	}

	public void onReadCardNoSucc(LengthPrefixedResult len21Cardno) {
		
	}

	public void onStartPbocSuc(TransactionResponse emvResult) {

	}

	/**
	 * Receives the same TradeIcData type that the trade controllers fill and return from execute.
	 */
	public void onTradeResult(TradeIcData data) {

	}

	public void onPrintDataSuc() {

	}

	public void onGetTimeSuc(String time) {
	}

	public void onSetTimeSuc() {
		
	}

	public void onGetMPOSVersionSuc(DeviceVersionResponse mposVersion) {
		
	}

	public void onReadHardwareParaSuc(TlvResult hardWareParas) {
		
	}

	public void onEndPBOCSuc() {
	
	}

	public void onUpdNoTouchParaSuc() {
		
	}

	public void onSecondPbocSuc(ExtendedResponse payResult) {
		
	}

	public void onUpAIDSuc(EmptyResult upAIDRespResult) {
		
	}

	public void onUpCASuc(PlaceholderResult upCARespResult) {
		
	}

	/**
	 * This signature does not fix the map's keys or value types.
	 */
	public void onCheckKeySuc(Map<String, Object> map) {
		
	}

	public void onReadPBOCOfflineTransDetailSuc(KeyInfoResponse offlineDetails) {
		
	}

	public void onOfflineTransPrintSuc() {
		
	};

	/**
	 * The default ignores both the status and the force flag, so an override is required to react
	 * to an update.
	 */
	public void onUpdateResult(int status,boolean isForceUpdate){
		
	}

	public void onReadOfflineTransSummary(BitmapResponse receiptData) {
		
	}

	public void onCheckMacResult(boolean result) {
		
	}
}
