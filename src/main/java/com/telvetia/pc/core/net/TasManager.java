/*
 * Keeps one client connection to a TAS server over TCP, with optional TLS, and turns its network
 * callbacks into Android Handler messages. A constructor loads the XML protocol configuration, and
 * the TLS variant also copies a keystore into memory. connect() builds a fresh TasClient from the
 * stored preferences, registers this object as its event listener and opens the channel;
 * disconnect() tears it down and clears the connected flag. Session, message, error and progress
 * callbacks update the session flag or post HandlerConst messages to the receiver handler. send()
 * logs a request and needs a client that connect() has already built.
 */
package com.telvetia.pc.core.net;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.btb.meap.mas.tas.bean.TasBean;
import com.btb.meap.mas.tas.bean.platform.PlatformHeader;
import com.btb.meap.mas.tas.client.TasClient;
import com.btb.meap.mas.tas.client.handler.TasEventListener;
import com.btb.meap.mas.tas.client.handler.TasProgressListener;
import com.btb.meap.mas.tas.client.message.TasMessage;
import com.btb.meap.mas.tas.client.message.TasRequest;
import com.btb.meap.mas.tas.client.ssl.TasClientSslConfig;
import com.telvetia.pc.core.constants.Const;
import com.telvetia.pc.core.constants.HandlerConst;
import com.telvetia.pc.core.preferences.CorePreferences;
import com.telvetia.pc.core.utils.LogUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

import org.apache.commons.configuration.ConfigurationException;
import org.apache.commons.configuration.XMLConfiguration;
import org.apache.commons.configuration.tree.xpath.XPathExpressionEngine;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.ChannelStateEvent;
import org.jboss.netty.handler.timeout.IdleStateEvent;

/***
 * @description TAS Server와 TCP/IP 서비스로 연결을 관리하는 ServiceManager
 */
public class TasManager implements TasEventListener, TasProgressListener {
    private static final String TAG = TasManager.class.getSimpleName();
    /**
     * Rebuilt by each connect() that does not return early, and set to null by disconnect();
     * send() calls it directly.
     */
    private TasClient mTasClient;
    private XMLConfiguration mXmlConfiguration;
    /**
     * Holds the result of the last connect(). Only disconnect() clears it, so it does not follow a
     * session that the server closes.
     */
    private boolean mIsTasConnected = false;
    /**
     * Gets every SESSION_CLOSED, RECEIVED_RESPONSE, SENT_REQUEST, EXCEPTION_SOCKET and progress
     * message; when it is null, the callbacks only log.
     */
    private Handler mReceiverHander;

    // TLS 적용 S
    private boolean mIsTasClientSessionAvaiable;
    /**
     * Read again on every connect(), so changes to the TLS flag, handshake flag, IP or port take
     * effect on the next connection.
     */
    private CorePreferences mPreferences;
    private Context mContext;
    /**
     * Stays null unless the four-argument constructor got a keystore stream; connect() with TLS
     * enabled then gives up and returns false.
     */
    private InputStream mCertFile = null;
    // TLS 적용 E

    /***
     * @param protocolConfig TAS Protocol Resource
     * @param receiverHander Handler
     * @throws ConfigurationException
     * @throws IOException
     */
    public TasManager(Context aContext, InputStream protocolConfig, Handler receiverHander)
            throws ConfigurationException, IOException {

        // TLS 적용 S
        this.mContext = aContext;
        setPreferences(aContext);
        // TLS 적용 E

        mReceiverHander = receiverHander;

        // The same configuration object is passed to every TasClient that connect() creates.
        // Setting the XPath expression engine makes later key lookups on it use XPath syntax.
        mXmlConfiguration = new XMLConfiguration();
        mXmlConfiguration.load(protocolConfig);
        mXmlConfiguration.setExpressionEngine(new XPathExpressionEngine());

        // The caller's stream is closed once it has been parsed, so it must not be reused. A
        // failed close is only logged, and construction still succeeds.
        if (protocolConfig != null) {
            try {
                protocolConfig.close();
            } catch (IOException e) {
                LogUtil.e(aContext, TAG, e.getMessage(), e);
                LogUtil.d(mContext, Const.PARTIAL_SAVE_LOG_TAG,
                        "[TasManager] TasManager()1 : " + e.getMessage());
            } finally {
                protocolConfig = null;
            }
        }
        LogUtil.d(mContext, Const.PARTIAL_SAVE_LOG_TAG, "[TasManager] TasManager()");
    }

    /**
     * The constructor for TLS connections: it does the same work as the other constructor and also
     * buffers the keystore so that connect() can build an SSL configuration from it.
     */
    public TasManager(Context aContext, InputStream protocolConfig, InputStream certFile, Handler receiverHander)
            throws ConfigurationException, IOException {

        // TLS 적용 S
        this.mContext = aContext;
        setPreferences(aContext);
        // TLS 적용 E

        mReceiverHander = receiverHander;
        // The keystore is read into memory, so every TLS connect() reads it from its start
        // through the SSL config, after a closed session or a disconnect() too.
        if (certFile != null) {
            // Copies the whole stream in 4096-byte chunks. For example, a 10000-byte keystore is
            // read as 4096, 4096 and 1808 bytes. certFile is read to its end but not closed here,
            // so the caller still owns it.
            ByteArrayOutputStream keystore = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int read; (read = certFile.read(buffer)) != -1; )
                keystore.write(buffer, 0, read);
            mCertFile = new ByteArrayInputStream(keystore.toByteArray());
        }

        mXmlConfiguration = new XMLConfiguration();
        mXmlConfiguration.load(protocolConfig);
        mXmlConfiguration.setExpressionEngine(new XPathExpressionEngine());

        if (protocolConfig != null) {
            try {
                protocolConfig.close();
            } catch (IOException e) {
                LogUtil.e(aContext, TAG, e.getMessage(), e);
                LogUtil.d(mContext, Const.PARTIAL_SAVE_LOG_TAG,
                        "[TasManager] TasManager()2 " + e.getMessage());
            } finally {
                protocolConfig = null;
            }
        }
        LogUtil.d(mContext, Const.PARTIAL_SAVE_LOG_TAG, "[TasManager] TasManager()");
    }

    /***
     * @return boolean 현재 channel 연결정보
     * @throws Exception
     */
    public boolean connect() throws Exception {
        // TLS 적용 S
        if (isTasClientSessionAvaiable()) {
            LogUtil.d(
                    mContext,
                    TAG,
                    "[mIsTasClientSessionAvaiable : " + isTasClientSessionAvaiable()
                            + "] TasClient session is available...");
            LogUtil.d(mContext, Const.PARTIAL_SAVE_LOG_TAG,
                    "[TasManager] connect() : [mIsTasClientSessionAvaiable = "
                            + isTasClientSessionAvaiable() + "] TasClient session is available...");

            // Returns early only when the session flag is set and the existing client still
            // reports an active connection. In every other case it falls through and builds a new
            // client.
            if ((mTasClient != null) && (mTasClient.isConnectActive())) {
                return true;
            }
        }

        // The preferences decide whether the connection uses TLS, and they are checked on every
        // call.
        if (mPreferences.isTLS()) {

            if (mCertFile != null) {
                // ByteArrayInputStream.reset() goes back to the mark, which is position 0 because
                // no mark was set. Each SSL config therefore reads the keystore from its first
                // byte.
                mCertFile.reset();
                // The handshake flag comes from the preferences. Protocol name, key manager and
                // certificate type come from Const.Tls.
                TasClientSslConfig sslConfig = new TasClientSslConfig(Const.Tls.TLS_PROTOCOL_NAME, Const.Tls.TLS_KEY_MANAGER,
                        "KEYSTORE_PASSWORD", mCertFile, Const.Tls.TLS_CERT_TYPE, mPreferences.isHandshake());
                mTasClient = new TasClient(mPreferences.loadIp(),
                        mPreferences.loadPort(), Const.Settings.TAS_CONNECTION_CLOSE_TIMEOUT, mXmlConfiguration, sslConfig);
            } else {
                LogUtil.e(mContext, TAG, "TLS Certification File is NULL");
                // Clears any earlier client and the connected flag, so isConnected() reports
                // false. The caller gets false rather than an exception.
                disconnect();
                return false;
            }
        } else {
            // A plain TCP client with the same IP, port, close timeout and protocol configuration
            // as the TLS branch, minus the SSL config.
            mTasClient = new TasClient(mPreferences.loadIp(),
                    mPreferences.loadPort(), Const.Settings.TAS_CONNECTION_CLOSE_TIMEOUT, mXmlConfiguration);
        }

        // Registered before connect() so that session and message callbacks from the new channel
        // reach this object.
        mTasClient.setEventListener(this);
        mTasClient.setConnectTimeoutMillis(Const.Settings.TAS_TIMEOUT);

        // Whatever TasClient.connect() returns is both stored for isConnected() and returned.
        // Exceptions it throws propagate to the caller.
        mIsTasConnected = mTasClient.connect();
        LogUtil.d(mContext, Const.PARTIAL_SAVE_LOG_TAG,
                "[TasManager] connect()  : mIsTasConnected = " + mIsTasConnected);
        return mIsTasConnected;
    }

    /***
     * ChannelLost 에러 또는 로그아웃 후 channel disconnect인경우 이 method를 호출
     */
    public void disconnect() {

        // The in-memory keystore is closed here; closing it frees nothing, and a later connect()
        // still reads it.
        if (mCertFile != null) {
            try {
                mCertFile.close();
            } catch (IOException e) {
                LogUtil.e(mContext, TAG, e.getMessage(), e);
                LogUtil.d(mContext, Const.PARTIAL_SAVE_LOG_TAG,
                        "[TasManager] disconnect() mCertFile : " + e.getMessage());
            }
        }

        // cancel() runs before close(). An exception from either is logged and swallowed, and the
        // reference is set to null in every case, so a later connect() always starts with a new
        // client.
        if (mTasClient != null) {
            try {
                mTasClient.cancel();
                mTasClient.close();
            } catch (Exception e) {
                LogUtil.e(mContext, TAG, e.getMessage(), e);
                LogUtil.d(mContext, Const.PARTIAL_SAVE_LOG_TAG,
                        "[TasManager] disconnect() mTasClient : " + e.getMessage());
            }
            mTasClient = null;

        }

        // Only the connected flag is reset here. The session flag changes only through
        // onSessionOpened and onSessionClosed.
        mIsTasConnected = false;

        LogUtil.d(mContext, TAG, "disconnected TasClient...");
        LogUtil.d(mContext, Const.PARTIAL_SAVE_LOG_TAG, "[TasManager] disconnected()");
        // TLS 적용 E
    }

    /**
     * Set by onSessionOpened and cleared by onSessionClosed. connect() reads it three times, and
     * each read writes a log line.
     */
    public boolean isTasClientSessionAvaiable() {
        LogUtil.d(mContext, Const.PARTIAL_SAVE_LOG_TAG,
                "[TasManager] isTasClientSessionAvaiable() : isTasClientSessionAvaiable = "
                        + mIsTasClientSessionAvaiable);
        return mIsTasClientSessionAvaiable;
    }

    /**
     * @return boolean 현재 TAS Server 연결상태 확인을 위해 현재 연결정보 반환
     */
    public boolean isConnected() {
        // Returns the stored result of the last connect(), not a live check of the channel.
        LogUtil.d(mContext, Const.PARTIAL_SAVE_LOG_TAG,
                "[TasManager] isConnected() : mIsTasConnected = " + mIsTasConnected);
        return mIsTasConnected;
    }

    /**
     * @param request Tas Request , put key-value for sending to server
     */
    public void send(TasRequest request) {
        // Each header field is logged twice: once under TAG and once under the partial-save tag.
        LogUtil.d(mContext, TAG, "==========Send_REQUEST onMessageSent===========");
        LogUtil.d(mContext, TAG, "APPLICATION_ID:" + request.getPlatformHeader(
                "APPLICATION_ID", String.class));
        LogUtil.d(mContext, TAG,
                "MESSAGE_ID:"
                        + request.getPlatformHeader("MESSAGE_ID", String.class));
        LogUtil.d(mContext, TAG,
                "SESSION_ID:"
                        + request
                        .getPlatformHeader("SESSION_ID", Long.class));
        LogUtil.d(mContext, TAG, "TRANSACTION_ID:"
                + request.getPlatformHeader("TRANSACTION_ID",
                Long.class));
        LogUtil.d(mContext, TAG,
                "BODY_TYPE:"
                        + request.getPlatformHeader("BODY_TYPE",
                        Short.class));
        LogUtil.d(mContext, TAG,
                "STATUS_CODE:"
                        + request.getPlatformHeader("STATUS_CODE",
                        Short.class));
        LogUtil.d(
                mContext,
                TAG,
                "header status:" + request.getHeader("status", Short.class));

        LogUtil.d(mContext, Const.PARTIAL_SAVE_LOG_TAG,
                "[TasManager] send() : " + "==========Send_REQUEST onMessageSent===========");
        LogUtil.d(mContext, Const.PARTIAL_SAVE_LOG_TAG,
                "[TasManager] send() : " + "APPLICATION_ID:" + request
                        .getPlatformHeader("APPLICATION_ID", String.class));
        LogUtil.d(mContext, Const.PARTIAL_SAVE_LOG_TAG,
                "[TasManager] send() : " + "MESSAGE_ID:" + request
                        .getPlatformHeader("MESSAGE_ID", String.class));
        LogUtil.d(mContext, Const.PARTIAL_SAVE_LOG_TAG,
                "[TasManager] send() : " + "SESSION_ID:" + request
                        .getPlatformHeader("SESSION_ID", Long.class));
        LogUtil.d(mContext, Const.PARTIAL_SAVE_LOG_TAG,
                "[TasManager] send() : " + "TRANSACTION_ID:" + request
                        .getPlatformHeader("TRANSACTION_ID", Long.class));
        LogUtil.d(mContext, Const.PARTIAL_SAVE_LOG_TAG,
                "[TasManager] send() : " + "BODY_TYPE:" + request
                        .getPlatformHeader("BODY_TYPE", Short.class));
        LogUtil.d(mContext, Const.PARTIAL_SAVE_LOG_TAG,
                "[TasManager] send() : " + "STATUS_CODE:" + request
                        .getPlatformHeader("STATUS_CODE", Short.class));
        LogUtil.d(mContext, Const.PARTIAL_SAVE_LOG_TAG,
                "[TasManager] send() : " + "header status:" + request
                        .getHeader("status", Short.class));

        // The body parameters are logged under TAG only, one line per map entry.
        TasBean tasBody = request.getBody();
        Map<String, Object> params = tasBody.getParams();

        for (Map.Entry<String, Object> entry : params.entrySet()) {
            LogUtil.d(mContext, TAG, entry.getKey() + " : " + entry.getValue());
        }
        LogUtil.d(mContext, TAG, "==========================================");
        LogUtil.d(mContext, Const.PARTIAL_SAVE_LOG_TAG,
                "[TasManager] send() : " + "==========================================");

        // Needs an earlier successful connect(). After disconnect(), or after a TLS connect() that
        // had no keystore, mTasClient is null.
        mTasClient.sendRequest(request);
    }

    private void setPreferences(Context aContext) {
        mPreferences = CorePreferences.getInstance(aContext);
    }

    @Override
    public void onSessionOpened(ChannelHandlerContext ctx, ChannelStateEvent e) {
        LogUtil.d(mContext, TAG, "onSessionOpened");
        // Together with an active client, this flag lets connect() skip building a new TasClient.
        mIsTasClientSessionAvaiable = true;
    }

    @Override
    public void onSessionClosed(ChannelHandlerContext ctx, ChannelStateEvent e) {
        LogUtil.d(mContext, TAG, "onSessionClosed");
        // Clearing the flag makes the next connect() build a new client even if the old one still
        // exists.
        mIsTasClientSessionAvaiable = false;

        if (mReceiverHander != null) {
            // SESSION_CLOSED carries no object, and mIsTasConnected is left as it was.
            Message msg = mReceiverHander.obtainMessage(HandlerConst.SESSION_CLOSED);
            mReceiverHander.sendMessage(msg);
        }
    }

    /**
     * Idle events are ignored: nothing is logged and no message is posted.
     */
    @Override
    public void onSessionIdle(ChannelHandlerContext ctx, IdleStateEvent e) {
    }

    @Override
    public void onMessageReceived(ChannelHandlerContext ctx, TasMessage tasMessage) {
        LogUtil.d(mContext, TAG, "==========Receive_RESPONSE onMessageReceive===========");
        LogUtil.d(mContext, TAG,
                "APPLICATION_ID:"
                        + tasMessage.getTasResponse().getPlatformHeader(
                        "APPLICATION_ID", String.class));
        LogUtil.d(mContext, TAG,
                "MESSAGE_ID:"
                        + tasMessage.getTasResponse().getPlatformHeader(
                        "MESSAGE_ID", String.class));
        LogUtil.d(mContext, TAG,
                "SESSION_ID:"
                        + tasMessage.getTasResponse().getPlatformHeader(
                        "SESSION_ID", Long.class));
        LogUtil.d(mContext, TAG,
                "BODY_TYPE:"
                        + tasMessage.getTasResponse().getPlatformHeader(
                        "BODY_TYPE", Short.class));
        LogUtil.d(mContext, TAG,
                "STATUS_CODE:"
                        + tasMessage.getTasResponse().getPlatformHeader(
                        "STATUS_CODE", Short.class));
        LogUtil.d(mContext, TAG,
                "HEADER_LENGTH:"
                        + tasMessage.getTasResponse().getPlatformHeader(
                        "HEADER_LENGTH", Integer.class));
        LogUtil.d(mContext, TAG,
                "BODY_LENGTH:"
                        + tasMessage.getTasResponse().getPlatformHeader(
                        "BODY_LENGTH", Integer.class));
        LogUtil.d(
                mContext,
                TAG,
                "header status:"
                        + tasMessage.getTasResponse().getHeader()
                        .getValue("status", Short.class));

        LogUtil.d(mContext, Const.PARTIAL_SAVE_LOG_TAG,
                "[TasManager] onMessageReceived() : "
                        + "==========Receive_RESPONSE onMessageReceive===========");
        LogUtil.d(mContext, Const.PARTIAL_SAVE_LOG_TAG,
                "[TasManager] onMessageReceived() : "
                        + "APPLICATION_ID:"
                        + tasMessage.getTasResponse().getPlatformHeader(
                        "APPLICATION_ID", String.class));
        LogUtil.d(mContext, Const.PARTIAL_SAVE_LOG_TAG,
                "[TasManager] onMessageReceived() : "
                        + "MESSAGE_ID:"
                        + tasMessage.getTasResponse().getPlatformHeader(
                        "MESSAGE_ID", String.class));
        LogUtil.d(mContext, Const.PARTIAL_SAVE_LOG_TAG,
                "[TasManager] onMessageReceived() : "
                        + "SESSION_ID:"
                        + tasMessage.getTasResponse().getPlatformHeader(
                        "SESSION_ID", Long.class));
        LogUtil.d(mContext, Const.PARTIAL_SAVE_LOG_TAG,
                "[TasManager] onMessageReceived() : "
                        + "BODY_TYPE:"
                        + tasMessage.getTasResponse().getPlatformHeader(
                        "BODY_TYPE", Short.class));
        LogUtil.d(mContext, Const.PARTIAL_SAVE_LOG_TAG,
                "[TasManager] onMessageReceived() : "
                        + "STATUS_CODE:"
                        + tasMessage.getTasResponse().getPlatformHeader(
                        "STATUS_CODE", Short.class));
        LogUtil.d(mContext, Const.PARTIAL_SAVE_LOG_TAG,
                "[TasManager] onMessageReceived() : "
                        + "HEADER_LENGTH:"
                        + tasMessage.getTasResponse().getPlatformHeader(
                        "HEADER_LENGTH", Integer.class));
        LogUtil.d(mContext, Const.PARTIAL_SAVE_LOG_TAG,
                "[TasManager] onMessageReceived() : "
                        + "BODY_LENGTH:"
                        + tasMessage.getTasResponse().getPlatformHeader(
                        "BODY_LENGTH", Integer.class));
        LogUtil.d(
                mContext,
                Const.PARTIAL_SAVE_LOG_TAG,
                "[TasManager] onMessageReceived() : "
                        + "header status:"
                        + tasMessage.getTasResponse().getHeader()
                        .getValue("status", Short.class));

        // Like send(), the response parameters are logged under TAG only.
        TasBean tasBody = tasMessage.getTasResponse().getBody();
        Map<String, Object> params = tasBody.getParams();
        for (Map.Entry<String, Object> entry : params.entrySet()) {
            LogUtil.d(mContext, TAG, entry.getKey() + " : " + entry.getValue());
        }
        LogUtil.d(mContext, TAG, "==========================================");
        LogUtil.d(mContext, Const.PARTIAL_SAVE_LOG_TAG,
                "[TasManager] onMessageReceived() : "
                        + "==========================================");

        if (mReceiverHander != null) {
            // The whole TasMessage travels as msg.obj, and the handler processes it on its
            // Looper's thread.
            Message msg = mReceiverHander.obtainMessage(HandlerConst.RECEIVED_RESPONSE, tasMessage);
            mReceiverHander.sendMessage(msg);
        }
    }

    @Override
    public void onMessageSent(ChannelHandlerContext ctx, TasMessage tasMessage) {
        LogUtil.d(mContext, TAG, "onMessageSent");

        if (mReceiverHander != null) {
            // SENT_REQUEST carries the sent TasMessage as msg.obj.
            Message msg = mReceiverHander.obtainMessage(HandlerConst.SENT_REQUEST, tasMessage);
            mReceiverHander.sendMessage(msg);
        }
    }

    @Override
    public void onExceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
        // The channel and the cause are logged, then the Throwable is passed on as msg.obj of
        // EXCEPTION_SOCKET. The connection flags are not changed here.
        LogUtil.e(mContext, TAG, "channel = " + ctx.getChannel().toString() + ", message= "
                + cause.getMessage(), cause);

        if (mReceiverHander != null) {
            Message msg = mReceiverHander.obtainMessage(HandlerConst.EXCEPTION_SOCKET, cause);
            mReceiverHander.sendMessage(msg);
        }

    }

    /**
     * A progress callback, separate from the message callback above. It reports received bytes as
     * a whole percentage in msg.arg1, with the PlatformHeader as msg.obj.
     */
    @Override
    public void onMessageReceived(PlatformHeader header, int totalMessageLengthToReceive,
                                  int receivedMessageCount) {

        if (mReceiverHander != null) {
            LogUtil.d(mContext, TAG, "onMessageReceived totalMessageLengthToReceive = "
                    + totalMessageLengthToReceive + ", receivedMessageCount = "
                    + receivedMessageCount);
            // Computed in double to avoid integer division. For example, 512 of 2048 gives 25.0,
            // so arg1 is 25. If the total is 0, the result is NaN or Infinity, and the int casts
            // turn these into 0 and 100.
            double percentage = ((double) receivedMessageCount / (double) totalMessageLengthToReceive)
                    * 100;
            // Caps the value at 100. For example, 2100 of 2048 gives 102.5, which is sent as 100.
            if ((int) percentage >= 100) {
                percentage = 100;
            }

            // Built with new rather than obtainMessage(); Handler.sendMessage() sets the target
            // itself.
            Message msg = new Message();
            msg.what = HandlerConst.RECEIVE_RESPONSE_SIZE;
            msg.obj = header;
            msg.arg1 = (int) percentage;
            mReceiverHander.sendMessage(msg);
        }
    }

    /**
     * The sending counterpart of the progress callback above: SEND_REQUEST_SIZE carries the sent
     * percentage in arg1 and the header as obj.
     */
    @Override
    public void onMessageSent(PlatformHeader header, int totalMessageLengthToSend,
                              int sentMessageCount) {

        if (mReceiverHander != null) {
            LogUtil.d(mContext, TAG, "onMessageSent totalMessageLengthToSend = "
                    + totalMessageLengthToSend + ", sentMessageCount = " + sentMessageCount);
            // Same formula as for receiving. For example, 1000 of 4000 sent gives 25.
            double percentage = ((double) sentMessageCount / (double) totalMessageLengthToSend) * 100;
            // As for receiving, values above 100 are capped at 100.
            if ((int) percentage >= 100) {
                percentage = 100;
            }

            Message msg = new Message();
            msg.what = HandlerConst.SEND_REQUEST_SIZE;
            msg.obj = header;
            msg.arg1 = (int) percentage;
            mReceiverHander.sendMessage(msg);
        }
    }
}
