/*
 * Response type that adds no fields or parsing to ResponseBase.
 */
package com.unionpay.client.mpos.sdk.command.result;

public final class PlaceholderResult extends ResponseBase {}
