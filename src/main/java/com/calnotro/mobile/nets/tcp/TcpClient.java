/*
 * Keeps one non-blocking TCP connection on a worker thread and passes its events to a listener
 * through a Handler. connect starts the thread, which polls finishConnect for up to 15 seconds and
 * then loops on a Selector: it applies queued interest changes, writes queued request buffers and
 * reads length-prefixed packets. sendRequest serializes a request into a RawPacket, queues the
 * bytes and wakes the selector. Received packets are cut out of a shared buffer, turned into
 * response objects by PacketHelper and posted as messages, except key-exchange packets, which go
 * to KeyExchangeHelper. A last-activity timestamp, cleared when a response arrives, drives the
 * 15-second read timeout and isListening.
 */
package com.calnotro.mobile.nets.tcp;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.calnotro.mobile.app.UIApplication;
import com.calnotro.mobile.common.utils.BufferUtils;
import com.calnotro.mobile.common.utils.Debug;
import com.calnotro.mobile.common.utils.TimeUtils;
import com.calnotro.mobile.nets.tcp.message.BaseKeyTcpRequest;
import com.calnotro.mobile.nets.tcp.message.BaseKeyTcpResponse;
import com.calnotro.mobile.nets.tcp.message.BaseTcpRequest;
import com.calnotro.mobile.nets.tcp.message.BaseTcpResponse;
import com.calnotro.mobile.nets.tcp.packet.PacketHelper;
import com.calnotro.mobile.nets.tcp.packet.PacketType;
import com.calnotro.mobile.nets.tcp.packet.RawPacket;
import com.calnotro.mobile.nets.tcp.packet.RawPacketBody;
import com.calnotro.mobile.nets.tcp.packet.RawPacketHeader;

import java.io.IOException;
import java.net.ConnectException;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.nio.channels.CancelledKeyException;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.NotYetConnectedException;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * The run method is the body of the worker thread that startThread creates. An instance can be
 * reconnected; connect waits for the previous thread to end before starting another.
 */
public class TcpClient implements Runnable {

	private final String TAG = getClass().getSimpleName();
	
	/**
	 * Codes for Message.what, posted by sendMessage and dispatched by mHandler. Values below 100
	 * are normal events, the 100s are errors carrying a String obj, and the 1000s are key-exchange
	 * results.
	 */
	private class Event {
		private static final int CONNECT = 0;
		private static final int DISCONNECT = 1;
		private static final int RECEIVE_PACKET = 2;
		
		private static final int CONNECT_TIMEOUT = 100;
		private static final int CONNECT_ERROR = 101;
		private static final int RECEIVE_ERROR = 102;
		
		private static final int KEYEXCHANGE_COMPLETED = 1000;
		private static final int KEYEXCHANGE_ERROR = 1001;
	}
	
	/**
	 * Pause between finishConnect polls in checkTimeout, so the 15-second connect window allows
	 * about 150 polls.
	 */
	private final long CONNECT_INTERVAL = 100;		// (단위:밀리세컨드)
	/**
	 * Upper bound for each select call, so the read/write loop checks interruption, state and the
	 * request timeout at least once a second even with no traffic.
	 */
	private final int SELECT_INTERVAL = 1000;		// (단위:밀리세컨드) 
	
	/**
	 * connect starts directly only from DISCONNECT or DISCONNECTING; from any other state it first
	 * calls disconnect(true).
	 */
	public enum ClientState {
		DISCONNECT,
		CONNECTING,
		CONNECTED,
		DISCONNECTING,
	};
	
	private final int NONE = -1;
	
	private SocketChannel mSocketChannel;
	private Selector mSelector;

	private PacketHelper mPacketHelper;
	private KeyExchangeHelper mKeyExchangeHelper;
	/**
	 * Collects bytes across reads and stays in write mode between them: onReceiveBuffer flips it,
	 * takes whole packets and compacts any partial packet back to the front.
	 */
	private ByteBuffer mBuffer;
	/**
	 * Interest changes queued from any thread and applied by the worker before select, so
	 * sendRequest and processConnect never call register on the selector themselves.
	 */
	private BlockingQueue<ChangeData> mPendingChanges;
	/**
	 * Serialized packets waiting for the worker to write them. sendRequest and processWrite both
	 * lock this queue's monitor.
	 */
	private BlockingQueue<ByteBuffer> mSendQueue;
	private OnTcpClientListener mListener;
	
	private String mHost;
	private int mPort;
	private ClientState mState;
	/**
	 * Set by disconnect. When true, a read that fails skips the server-disconnect analytics event.
	 * Cleared when the read/write loop ends.
	 */
	private boolean mIsForceClose;
	/**
	 * Millisecond time of the last counted request, or 0 when none is awaited; read and written
	 * under this object's monitor.
	 */
	private long mLastTime;
	
	private Thread mThread;
	
	@SuppressLint("HandlerLeak")
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case Event.CONNECT:
				mListener.onConnect();
				break;
				
			case Event.DISCONNECT:
				mListener.onDisconnect();
				break;
				
			case Event.RECEIVE_PACKET:
				mListener.onReceive((BaseTcpResponse)msg.obj);
				break;
				
			// A timeout first sends an analytics event. Any failure there is swallowed, so the
			// listener still gets onError.
			case Event.CONNECT_TIMEOUT:
				
				//Google Analytics Tracking
				try {
					Context context = UIApplication.getInstance().getApplicationContext();
					EasyTracker tracker = EasyTracker.getInstance(context);
					if ( tracker != null) {
						tracker.send(MapBuilder.createEvent("network",
								"error_network_timeout", null, null).build()
						);
					}
				} catch(Exception e) {
					// ignore
				}
				
				mListener.onError((String)msg.obj);
				break;
				
			case Event.CONNECT_ERROR:
				mListener.onError((String)msg.obj);
				break;
				
			case Event.RECEIVE_ERROR:
				mListener.onError((String)msg.obj);
				break;
				
			case Event.KEYEXCHANGE_COMPLETED:
				mListener.onKeyExchange();
				break;
				
			case Event.KEYEXCHANGE_ERROR:
				mListener.onError((String)msg.obj);
				break;
			}
			
			super.handleMessage(msg);
		}
	};
	
	/**
	 * 생성자
	 */
	public TcpClient(OnTcpClientListener listner) {
		mListener = listner;
		init();
	}
	
	
	/**
	 * 초기화
	 */
	private void init() {
		mPacketHelper = PacketHelper.getInstance();
		mKeyExchangeHelper = KeyExchangeHelper.getInstance();
		setState(ClientState.DISCONNECT);
		// The receive buffer holds the 524288-byte limit onReceiveBuffer enforces on a single
		// packet's length, plus the 8-byte length field.
		mBuffer = BufferUtils.allocateDirect(524288 + 8);
		mPendingChanges = new LinkedBlockingQueue<ChangeData>();
		mSendQueue = new LinkedBlockingQueue<ByteBuffer>();
		mIsForceClose = false;
		// Zero means no outstanding request: isListening is false and isTimeout cannot fire until
		// sendRequest stamps a time.
		setLastTime(0);
	}

	
	
	/**
	 * 스레드 실행
	 */
	@Override
	public void run() {
		// Read/write only starts after connecting succeeds; a failed or timed-out connect closes
		// the selector and channel and ends the thread after reporting the error.
		if ( processConnect() == true ) {
			processReadWrite();
		} else {
			closeSelector();
			closeSocketChannel();
		}
	}
	
	
	/**
	 * 서버에 접속
	 * @param host 호스트
	 * @param port 서버 포트
	 */
	public void connect(String host, int port)	{
		if (getState() != ClientState.DISCONNECT && getState() != ClientState.DISCONNECTING) {
			//소켓이 재연결 되기전(호스트명 또는 포트가 변경되어 다시 접속하려할때)에 이전 소켓 닫기
			disconnect(true);
		}
		
		// Waits for the old worker to finish closing its channel and selector before new ones are
		// opened into the same fields. It is skipped on the worker thread itself, because a thread
		// joining itself waits forever.
		if (mThread != null && mThread != Thread.currentThread()) {
			try {
				mThread.join();
			} catch (InterruptedException e) {
				// Restores the interrupt flag; the new connection is still started.
				Thread.currentThread().interrupt();
			}
		}
		
		mHost = host;
		mPort = port;
		// The state must be CONNECTING before the thread starts, because checkTimeout polls only
		// while it stays CONNECTING.
		setState(ClientState.CONNECTING);
		
		startThread();
	}

	
	/**
	 * 서버와 접속 해제
	 * @param isForce 강제 접속 해제 유무
	 */
	public void disconnect(boolean isForce) {
		// Recorded before the channel is closed, so the worker's failing read sees it and skips
		// the server-disconnect event.
		mIsForceClose = isForce;
		
		SocketChannel channel = mSocketChannel;
		if ( channel != null) {
			if ( channel.isOpen() ) {
				try {
					// Closing the channel here makes the worker's reads fail; together with the
					// interrupt from stopThread, this ends its loop.
					channel.close();
				} catch (IOException e) {
				}
			}
			mSocketChannel = null;
		}
		
		// Moves any state other than DISCONNECT to DISCONNECTING and interrupts the worker, which
		// wakes it from select. The worker later sets DISCONNECT and posts DISCONNECT.
		stopThread();
		
		// Clears the timestamp so requests still pending at disconnect never produce a timeout.
		setLastTime(0);
	}
	

	/**
	 * 서버에 요청하기
	 * @param request 요청 객체
	 */
	public boolean sendRequest(BaseTcpRequest request) {
		
		// True means the packet was queued for the worker, not that it has been written.
		boolean result = false;
		
		if (request != null) {
			try {
				RawPacket rawPacket = new RawPacket();
				rawPacket.setRequest(request);
				
				RawPacketHeader header = rawPacket.packetHeader;
				RawPacketBody body = rawPacket.packetBody;
				
				// Key-exchange packets carry raw key bytes; all others carry JSON parameters with
				// empty bypass and dummy sections.
				if ( header.protocolType == PacketType.KEY) {	//키교환요청
					// A KEY-protocol request that is not a BaseKeyTcpRequest throws
					// ClassCastException here, which is caught below and makes the method return
					// false.
					BaseKeyTcpRequest keyRequest = (BaseKeyTcpRequest)request;
					body.keyBuffer = keyRequest.getBuffer();
				} else {
					body.paramJson = request.getParamJson();
					body.bypassJson = "";
					body.dummyJson = "";
				}
				
				Debug.d(TAG, request.getClass().getSimpleName() + "-------------------------------------------------------------");
				Debug.d(TAG, "protocolType="+header.protocolType);
				Debug.d(TAG, "packetType="+header.packetType);
				Debug.d(TAG, "paramJson="+body.paramJson);
				Debug.d(TAG, "bypassJson="+body.bypassJson);
				Debug.d(TAG, "dummyJson="+body.dummyJson);
				Debug.d(TAG, "-------------------------------------------------------------------------------------------------");
				
				ByteBuffer sendBuffer = rawPacket.serialize();
				Debug.d(TAG, "AddRequest sendBuffer length ="+sendBuffer.capacity());
				
				// These two packet types leave the timeout clock untouched. Every other request
				// restarts the 15-second window measured by isTimeout.
				if (header.packetType != PacketType.SC_CHECK_READ_REQ.packet && header.packetType != PacketType.SC_GET_CHAT_ROOMS_MSG_INDEX_REQ.packet) {
					setLastTime(TimeUtils.getNowMillis());
				}
				
				// Queuing the buffer and its OP_WRITE change under the queue's lock keeps them
				// together with respect to processWrite, which drains under the same lock.
				synchronized(mSendQueue) {
					mSendQueue.put(sendBuffer);
					// The change uses whichever channel is current. Once applied, registering an
					// already-registered channel replaces its interest set with OP_WRITE.
					mPendingChanges.add(new ChangeData(mSocketChannel, 1, SelectionKey.OP_WRITE));
				}
				// Wakes a blocked select so the change is applied promptly instead of after up to
				// SELECT_INTERVAL.
				if ( mSelector != null ) {
					if ( mSelector.isOpen() == true ) {
						mSelector.wakeup();
					}
				}
				
				result = true;
				
			} catch (Exception e) {
				// Any failure, serialization included, is reported only through the false return.
				e.printStackTrace();
			}
		}
		
		return result;
	}
	
	
	
	/**
	 * 자원 할당 해제
	 */
	private void closeSocketChannel() {
		// DISCONNECT is set before closing, so a concurrent connect sees the client as
		// disconnected.
		setState(ClientState.DISCONNECT);

		SocketChannel channel = mSocketChannel;
		if ( channel != null) {
			if ( channel.isOpen() ) {
				try {
					channel.close();
				} catch (IOException e) {
				}
			}
			mSocketChannel = null;
		}
	}
	
	
	private void closeSelector() {
		try {
			if (mSelector != null && mSelector.isOpen()) {
				mSelector.close();
			}
		} catch(IOException e) {}
	}
	
	
	/**
	 * 현재 상태값 반환
	 * @return 현재 상태값
	 */
	public synchronized ClientState getState() {
		return mState;
	}
	
	
	
	/**
	 * 현재 상태값 설정
	 * @param clientState 상태값
	 */
	private synchronized void setState(ClientState clientState) {
		mState = clientState;
	}
	
	
	
	/**
	 * 접속유무 확인
	 */
	public boolean isConnected() {
		return (getState() == ClientState.CONNECTED);
	}
	
	
	
	/**
	 * 패킷 전송 또는 수신 시간 정함
	 * @param lastTime 패킷 전송 또는 수신 시간
	 */
	private void setLastTime(long lastTime) {
		synchronized (this) {
			mLastTime = lastTime;
		}
	}
	
	
	
	/**
	 * 패킷 전송 또는 수신 시간 반환
	 * @return 패킷 전송 또는 수신 시간
	 */
	private long getLastTime() {
		long lastTime;
		
		synchronized (this) {
			lastTime = mLastTime;
		}
		
		return lastTime;
	}
	
	
	
	/**
	 * 데이터를 주고 받고 있는 중 인지 판별
	 * @return 송수신 중일경우 true, 그렇지 않을 경우 false
	 */
	public boolean isListening() {
		// True from a counted sendRequest until a non-key response, a timeout or a disconnect
		// resets the time to 0.
		if (getLastTime() > 0) {
			return true;
		}
		return false;
	}
	
	
	
	/**
	 * 패킷을 주고 받는 중 타임아웃(15초) 발생 유무 확인
	 * @return 타임아웃일 경우 true, 그렇지 않을 경우 false
	 */
	private boolean isTimeout() {
		long lastTime = getLastTime();
		
		if (lastTime > 0) {
			long now = TimeUtils.getNowMillis();
			
			// Example: a request stamped at 10000 ms counts as timed out from 25000 ms on, unless
			// a response cleared the stamp first.
			if ((now - lastTime) >= 15000L) {
				return true;
			}
		}
		
		return false;
	}
	
	
	
	/**
	 * 소켓채널을 관리하는 스레드 생성
	 */
	private void startThread() {
		mThread = new Thread(this);
		mThread.start();
	}
	
	
	
	/**
	 * 소켓채널을 관리하는 스레드 제거
	 */
	private void stopThread() {
		// Skipped when the thread already has its interrupt flag set.
		if ( mThread != null && mThread.isInterrupted() == false ) {
			if ( getState() != ClientState.DISCONNECT ) {
				setState(ClientState.DISCONNECTING);
			}
			
			mThread.interrupt();
		}
	}
	
	
	
	/**
	 * 소켓채널 접속과 접속 타임아웃 확인
	 * @return 접속완료시 true, 아닐시 false
	 */
	private boolean processConnect() {
		try {
			// An unresolvable host gives an unresolved address. connect then throws an unchecked
			// exception, which the last catch reports as CONNECT_ERROR.
			SocketAddress socketAddress = new InetSocketAddress(mHost, mPort);

			mSocketChannel = SocketChannel.open();
			mSocketChannel.configureBlocking(false);

			mSelector = Selector.open();
			// A non-blocking connect usually returns before the connection is made; checkTimeout
			// polls for completion.
			mSocketChannel.connect(socketAddress);
			
			// Queues the OP_CONNECT registration, which the read/write loop applies on its first
			// pass.
			mPendingChanges.add(new ChangeData(mSocketChannel, 1, SelectionKey.OP_CONNECT));
			mSelector.wakeup();
			
		} catch(ConnectException e) {
			sendMessage(Event.CONNECT_ERROR, e.getMessage());
			return false;
		} catch (UnknownHostException e) {
			sendMessage(Event.CONNECT_ERROR, e.getMessage());
			return false;
		} catch(Exception e) {
			sendMessage(Event.CONNECT_ERROR, e.getMessage());
			return false;
		}
		
		return checkTimeout();
	}

	
	
	/**
	 * 소켓채널 접속 타임아웃 확인
	 * @return 타임아웃이 발생하지 않았을시 true,  그렇지 않으면 false
	 */
	private boolean checkTimeout() {
		long startTime = TimeUtils.getNowMillis();
		long now;

		// The loop also ends when disconnect moves the state away from CONNECTING. The check after
		// the loop then returns false without posting an error.
		while (ClientState.CONNECTING == getState()) {
			try {
				// finishConnect returns true once connected and throws if the connect failed; that
				// failure is reported as CONNECT_ERROR.
				if( mSocketChannel == null || mSocketChannel.finishConnect() ) {
					break;
				}
				
				now = TimeUtils.getNowMillis();

				// Example: with 100 ms sleeps, the timeout is reported on the first poll at or
				// after 15000 ms from the start.
				if ( (now - startTime) >= 15000L) {
					setLastTime(0);
					sendMessage(Event.CONNECT_TIMEOUT, "연결 시간이 초과하였습니다!");
					
					return false;
				}
			} catch(IOException e) {
				sendMessage(Event.CONNECT_ERROR, e.getMessage());
				
				return false;
			}

			try {
				// Catching the interrupt clears the flag, so the state check is what stops this
				// loop.
				Thread.sleep(CONNECT_INTERVAL); 
			} catch (InterruptedException e) {
			}
		}

		if (getState() != ClientState.CONNECTING) {
			return false;
		}

		onConnect();
		
		return true;
	}

	
	
	/**
	 * 패킷 읽기/쓰기
	 */
	private void processReadWrite() {
		// The session starts with no outstanding request, so an idle connection never times out.
		setLastTime(0);
		
		try {
			while ( !Thread.currentThread().isInterrupted() && getState() == ClientState.CONNECTED) {
				int numKeys = 0;
				
				synchronized (mPendingChanges) {
					// 대기 중인 변경 요청을 하나 등록한다 (닫힌 채널은 건너뜀)
					while (!mPendingChanges.isEmpty()) {
						ChangeData change = null;
						
						try {
							change =  mPendingChanges.take();
						} catch (InterruptedException e) {
							e.printStackTrace();
							continue;
						}
						
						try {
							// Applies one queued change. The register call fails for a closed
							// channel, and that change is skipped.
							change.socket.register(mSelector, change.ops);
						} catch(ClosedChannelException e) {
							e.printStackTrace();
							continue;
						} catch(NullPointerException e) {
						}
						// At most one change is registered per pass; the rest wait for later
						// passes.
						break;
					}
				}
				
				try {
					// Returns on readiness, wakeup, interrupt or after SELECT_INTERVAL. On an
					// IOException numKeys stays 0.
					numKeys = mSelector.select(SELECT_INTERVAL);
				} catch (IOException e) {
					e.printStackTrace();
				}
				
				// With no ready keys, either the 15-second request timeout fires and the throw
				// ends the session through finally, or the loop goes round again.
				if (numKeys == 0) {
					if (isTimeout() == true) {
						setLastTime(0);
						sendMessage(Event.CONNECT_TIMEOUT, "연결 시간이 초과하였습니다!");
						throw new Exception("Timeout Error");
					} else {
						continue;
					}
				}
				
				Set<SelectionKey> selectedKeys = mSelector.selectedKeys();
				Iterator<SelectionKey> iter = selectedKeys.iterator();
				
				while (iter.hasNext()) {
					SelectionKey selectionKey = iter.next();
					// Removed from the selected set so the same readiness is not handled again
					// after the next select.
					iter.remove();
					
					if (selectionKey.isValid()) {
						
						try {
							
							// Each key is handled for one readiness per pass; a key that is both
							// readable and writable is read now and written on a later pass.
							if (selectionKey.isAcceptable()) {
								
								Debug.d(TAG, "isAcceptable");
								
							} else if (selectionKey.isConnectable()) {
								
								Debug.d(TAG, "isConnectable");
								
							} else if (selectionKey.isReadable()) {
								
								// A failed read or write throws, so finally closes the selector
								// and channel.
								if (processRead(selectionKey) == false) {
									throw new Exception("Read Error");
								}
								
							} else if (selectionKey.isWritable()) {
								
								if (processWrite(selectionKey) == false) {
									throw new Exception("Write Error");
								}
								
							}
							
						} catch(CancelledKeyException e) {
						}
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			closeSelector();
			closeSocketChannel();
		}
		
		// Reached after a normal loop exit or any caught exception, so the listener gets
		// onDisconnect when a connected session ends.
		setState(ClientState.DISCONNECT);
		sendMessage(Event.DISCONNECT, null);
		
		mIsForceClose = false;
	}

	
	
	/**
	 * 요청에 대한 응답값에 대한 패킷을 ByteBuffer에 입력후 처리
	 * @param key SelectionKey 객체
	 * @return 정상처리일경우 true 아닐경우 false
	 */
	private boolean processRead(SelectionKey key) {
		int receivedBytes = -1;
		
		try {
			// Appends after any partial packet left in mBuffer by earlier reads. Exceptions leave
			// receivedBytes at -1.
			receivedBytes = mSocketChannel.read(mBuffer);
		} catch (NotYetConnectedException e) {
			e.printStackTrace();
		} catch(Exception e) {
			e.printStackTrace();
		}
		
		// -1 means end of stream or a read that threw, for example after disconnect closed the
		// channel.
		if ( receivedBytes == -1 ) {
			
			String errorMessage = null;
			
			if(!this.mIsForceClose){
				//Google Analytics Tracking
				try {
					Context context = UIApplication.getInstance().getApplicationContext();
					EasyTracker tracker = EasyTracker.getInstance(context);
					if ( tracker != null) {
						tracker.send(MapBuilder.createEvent("network",
								"error_server_disconnect", null, null).build()
						);
					}
				} catch(Exception e) {
					// ignore
				}
			}
			
			// errorMessage is still null here, so the listener receives onError with a null
			// message.
			sendMessage(Event.RECEIVE_ERROR, errorMessage);
			
			return false;
			
		} else if ( onReceiveBuffer(mBuffer) == false) {
			// A rejected length prefix ends the session.
			return false;
		}
		
		return true;
	}

	
	
	/**
	 * 전송 대기열의 패킷을 소켓채널에 기록
	 * @param key SelectionKey 객체
	 * @return 정상처리일경우 true 아닐경우 false
	 */
	private boolean processWrite(SelectionKey key) {
		
		synchronized(mSendQueue) {
			while (mSendQueue != null && !mSendQueue.isEmpty()) {
				ByteBuffer buffer = null;
				
				try {
					buffer = mSendQueue.take();
				} catch (InterruptedException e) {
					continue;
				}
				
				// On a non-blocking channel a write may take only part of the buffer, so writing
				// repeats until the buffer is empty.
				while (buffer.remaining() > 0) {
					try {
						mSocketChannel.write(buffer);
					} catch (IOException e) {
						e.printStackTrace();
						return false;
					}
				}
				
				mSendQueue.remove(0);
			}
			
			// Once the queue is drained, interest goes back to OP_READ so select stops reporting
			// the socket as writable.
			if (mSendQueue != null && mSendQueue.isEmpty()) {
				key.interestOps(SelectionKey.OP_READ);
			}
		}
		
		return true;
	}

	
	
	/**
	 * 접속 완료 후 처리
	 */
	private void onConnect() {
		// CONNECTED is set before the event is posted, so isConnected is already true when the
		// listener runs.
		setState(ClientState.CONNECTED);
		sendMessage(Event.CONNECT, null);
	}
	
	
	
	/**
	 * 키교환 실시
	 */
	public void processKeyExchange() {
		// onReceivePacket sends key-exchange responses to KeyExchangeHelper. Its result comes back
		// through these callbacks and is posted to the Handler.
		mKeyExchangeHelper.start(this, new KeyExchangeHelper.OnKeyListener() {
			
			@Override
			public void onSuccess() {
				sendMessage(Event.KEYEXCHANGE_COMPLETED, null);
			}
			
			
			@Override
			public void onError(String message) {
				sendMessage(Event.KEYEXCHANGE_ERROR, message);
			}

		});
	}
	
	
	/**
	 * 응답에 대한 데이터를 가지고 있는 ByteBuffer를 파싱하고 성격에 맞는 BaseTcpResponse에 데이터를 대입
	 * @param buffer ByteBuffer
	 * @return 정상처리일경우 true,아닐경우 false
	 */
	private synchronized boolean onReceiveBuffer(ByteBuffer buffer) {
		int wholePacketLength = 0;
		
		buffer.flip();
		
		// 길이 필드(8바이트)보다 많은 데이터가 남아 있는 동안 패킷 처리
		while ( buffer.remaining() > 8 ) {
			
			// Marks the start of the 8-byte length prefix so an incomplete packet can be rewound
			// to it.
			buffer.mark();
			
			// The prefix is read as a long; the int cast keeps only its low 32 bits.
			wholePacketLength = (int) buffer.getLong();
			  
			if (wholePacketLength > 524288) {
				sendMessage(Event.RECEIVE_ERROR, "패킷사이즈가 최대치를 초과하였습니다.");
				
				return false;
			}
			
			if(wholePacketLength < 0){
				sendMessage(Event.RECEIVE_ERROR, "패킷사이즈가 잘못되었습니다.");
				
				return false;
			}
			
			// Example: with 8 + 100 bytes readable and a prefix of 100, 100 bytes remain and the
			// packet is taken. If only 60 remain, reset rewinds to the prefix to wait for more.
			if ( buffer.remaining() < wholePacketLength ) {
				// 패킷이 아직 다 수신되지 않았으므로 길이 필드 앞으로 되돌림
				buffer.reset();
				
				break;
			}
			
			//처리 가능한 패킷이 있을시 변환
			byte[] packets = new byte[wholePacketLength];
			// Copies the packet into its own array, so parsing does not depend on mBuffer, which
			// compact overwrites.
			buffer.get(packets);
			
			ByteBuffer packetBuffer = BufferUtils.wrap(packets);
			
			onReceivePacket(packetBuffer);
		}
		
		//처리 가능한 정상 패킷이 아니거나 패킷 처리가 끝났을시 데이터 정리
		buffer.compact();
		
		// compact moves unconsumed bytes to the front and leaves the buffer ready for the next
		// read.
		return true;
	}
	
	

	/**
	 * 응답에 대한 데이터를 가지고 있는 ByteBuffer를 파싱하고 BaseTcpResponse에 데이터를 대입
	 * @param packetBuffer ByteBuffer
	 */
	private void onReceivePacket(ByteBuffer packetBuffer) {
		
		RawPacket receivedPacket = new RawPacket();
		receivedPacket.deserialize(packetBuffer); 	//packetBuffer 에 파싱처리하여  RawPacket의 자식객체에 대입합니다.
		
		RawPacketHeader header = receivedPacket.packetHeader;
		RawPacketBody body = receivedPacket.packetBody;
		
		// Picks the response object for this protocol and packet type; null means the pair is
		// unknown.
		BaseTcpResponse baseResponse = mPacketHelper.getResponse(header.protocolType, header.packetType);
		
		if( baseResponse == null){
			StringBuilder sb = new StringBuilder();
			
			sb.append("정의되지 않은 패킷입니다.").append("\n");
			sb.append("protocolType=").append(header.protocolType).append(",")
			.append("packetType=").append(header.packetType);
			
			// An unknown packet is reported, but the session goes on, because onReceiveBuffer
			// still returns true.
			sendMessage(Event.RECEIVE_ERROR, sb.toString());
		}
		else if( header.protocolType == PacketType.KEY ){
			BaseKeyTcpResponse response = (BaseKeyTcpResponse)baseResponse;
			// Key responses go to KeyExchangeHelper instead of the listener and leave the timeout
			// stamp unchanged.
			response.setBuffer(body.keyBuffer);
			
			mKeyExchangeHelper.onKeyExchangeResponse(response);
			
		}
		else{
			Debug.d(TAG, baseResponse.getClass().getSimpleName()+" ============================================================");
			Debug.d(TAG, "protocolType="+header.protocolType);
			Debug.d(TAG, "packetType="+header.packetType);
			Debug.d(TAG, "paramJson="+body.paramJson);
			Debug.d(TAG, "bypassJson="+body.bypassJson);
			Debug.d(TAG, "dummyJson="+body.dummyJson);
			Debug.d(TAG, "===================================================================================================");
			
			baseResponse.responseCode = body.responseCode;
			baseResponse.setParamJson(body.paramJson);			
			sendMessage(Event.RECEIVE_PACKET, baseResponse);
			
			// Only a delivered non-key response clears the timestamp, so a pending request's
			// timeout stops here.
			setLastTime(0);
		}
	}
	
	
	
	/**
	 * 핸들러에 메세지 전송
	 * @param what 메세지 
	 * @param obj 발생이유
	 */
	private void sendMessage(int what, Object obj) {
		// Called from the worker thread; the message is delivered on the Handler's thread, where
		// handleMessage dispatches on what.
		Message msg = mHandler.obtainMessage();
		msg.what = what;
		msg.obj = obj;
		mHandler.sendMessage(msg);
	}
	
}
