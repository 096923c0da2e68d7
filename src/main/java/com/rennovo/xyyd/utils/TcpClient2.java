package com.rennovo.xyyd.utils;

import android.os.Handler;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * The TCP check of a remote open: sends "n_" + lock_id and hands each reply to the handler as a
 * message with what 1001 and the reply text as obj.
 */
public class TcpClient2 {

    private final String host;
    private final int port;
    private final Handler handler;
    private Socket socket;
    private volatile boolean connectStatus = false;

    public TcpClient2(String host, int port, Handler handler) {
        this.host = host;
        this.port = port;
        this.handler = handler;
    }

    public boolean getConnectStatus() {
        return connectStatus;
    }

    public void connectServerAndSendData(final String data) {
        new Thread(() -> {
            try {
                socket = new Socket();
                socket.connect(new InetSocketAddress(host, port), 10000);
                connectStatus = true;
                send(data);
                InputStream in = socket.getInputStream();
                byte[] buffer = new byte[1024];
                int n;
                while ((n = in.read(buffer)) > 0) {
                    handler.obtainMessage(1001, new String(buffer, 0, n).trim()).sendToTarget();
                }
            } catch (IOException e) {
                LogUtil.INSTANCE.e("TcpClient2", "connect: " + e);
            } finally {
                connectStatus = false;
            }
        }).start();
    }

    public void sendData(final String data) {
        new Thread(() -> send(data)).start();
    }

    private synchronized void send(String data) {
        try {
            OutputStream out = socket.getOutputStream();
            out.write(data.getBytes());
            out.flush();
        } catch (IOException e) {
            LogUtil.INSTANCE.e("TcpClient2", "send: " + e);
        }
    }

    public void release() {
        connectStatus = false;
        try {
            if (socket != null) {
                socket.close();
            }
        } catch (IOException e) {
            LogUtil.INSTANCE.e("TcpClient2", "release: " + e);
        }
    }
}
