/*
 * Sends commands through a UPProtocol and returns the response body once the reply is shown to
 * echo the command code. getInstance lazily creates and caches one instance. exchange is
 * synchronized, so a send and its matching receive on an instance's protocol object cannot
 * interleave with another thread's call. Framing errors raise MposException with code 0.
 */
package com.unionpay.client.mpos.sdk.command;

import com.unionpay.client.mpos.sdk.exception.MposException;
import com.unionpay.client.mpos.sdk.protocol.UPProtocol;
import com.unionpay.client.mpos.util.Logger;

import java.util.Arrays;

/**
 * 描述: 经协议层收发指令并校验应答指令头<br>
 */

public final class SerialCommand extends MposCommand {
	private UPProtocol serialProtocol = new UPProtocol();

	private static SerialCommand instance;

	/** The shared instance, made on first use. */
	public static synchronized SerialCommand getInstance() {
		if (instance == null)
			instance = new SerialCommand();
		return instance;
	}

	/**
	 * 功能：发送指令和参数，等待应答<br>
	 * 返回值：去掉指令头后的应答数据，没有数据时为null<br>
	 */
	@Override
	protected final synchronized byte[] exchange(byte[] cmd, byte[] req,
			long timeout) throws MposException {
		// Command codes must be exactly two bytes, matching the echo check below.
		if (cmd == null || cmd.length != 2)
			throw new MposException((byte) 0, "错误的指令");
		// 将指令和参数写入同一个字节流
		byte[] SEND_PKG = new byte[cmd.length + (req != null ? req.length : 0)];
		System.arraycopy(cmd, 0, SEND_PKG, 0, cmd.length);
		if (req != null)
			System.arraycopy(req, 0, SEND_PKG, cmd.length, req.length);

		// 报文可能含有密钥，日志只记录指令和长度
		Logger.log("UPCommand", "SEND_PKG cmd:" + Arrays.toString(cmd));

		Logger.log("UPCommand", "SEND_PKG length=[" + SEND_PKG.length + "]");

		serialProtocol.send(SEND_PKG);

		Logger.log("UPCommand", "WILL RECV_PKG cmd:" + Arrays.toString(cmd));

		// Blocks for up to timeout milliseconds for the reply.
		byte[] RECV_PKG = serialProtocol.receiveResponse(timeout);

		Logger.log("UPCommand", "RECV_PKG length=["
				+ (RECV_PKG != null ? RECV_PKG.length : 0) + "]");

		Logger.log("UPCommand", "chkRspCmd:" + (RECV_PKG != null));

		boolean flag = false;
		if (RECV_PKG != null && cmd != null) {
			Logger.log("UPCommand", "chkRspCmd:rspPkg.length:" + RECV_PKG.length
					+ "cmd.length:" + cmd.length);
			// A null reply, or one shorter than the command code, fails the check and raises code
			// 0.
			if (RECV_PKG.length >= cmd.length) {
				// 应答指令中包含发送指令的信息，比较应答指令中前两个字节的内容是否和发送指令一致即可
				byte[] desRspCmd = new byte[cmd.length];
				System.arraycopy(RECV_PKG, 0, desRspCmd, 0, desRspCmd.length);
				if (Arrays.equals(desRspCmd, cmd)) {
					flag = true;
				}
			}
		}

		if (flag == false) {
			throw new MposException((byte) 0, "错误的应答指令");
		}

		byte[] rtrAry = null;
		// Strips the echoed two-byte code. A reply of exactly two bytes returns null rather than
		// an empty array.
		if (RECV_PKG.length <= 2) {
			rtrAry = null;
		} else {
			rtrAry = new byte[RECV_PKG.length - 2];
			System.arraycopy(RECV_PKG, 2, rtrAry, 0, rtrAry.length);
		}

		return rtrAry;
	}
}
