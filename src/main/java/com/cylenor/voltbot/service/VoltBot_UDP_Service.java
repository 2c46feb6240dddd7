/*
 * Runs a UDP link to a controller board as an Android service: it finds the board, completes a
 * four-step handshake, then exchanges framed command packets with it. A main thread binds a local
 * port, starts the receive thread and runs a state machine that ticks every 100 ms. The receive
 * thread checks each incoming datagram and queues a copy on receiveQueue, which the main thread
 * drains. Callers queue frames with queueBytes or queueBytesWithCallback; the main thread sends
 * the head of sendQueue, waits for the reply carrying the same second byte, and hands it to the
 * paired PacketCallback through EventBus. Nothing runs until onStartCommand starts the main
 * thread; binding only exposes the instance.
 */
package com.cylenor.voltbot.service;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import com.cylenor.voltbot.util.CommandEncoder;

import org.greenrobot.eventbus.EventBus;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Locale;
import java.util.concurrent.ConcurrentLinkedQueue;

import com.cylenor.voltbot.event.BroadcastMessage;
import com.cylenor.voltbot.event.PacketEvent;
import com.cylenor.voltbot.event.DefaultCallback;
import com.cylenor.voltbot.event.PacketCallback;

/**
 * Connection progress lives in the state field, which is shared between the main thread, the
 * receive thread's queue and the public methods that callers invoke from other threads.
 */
public class VoltBot_UDP_Service extends Service {

    /**
     * Volatile because the main thread advances it while connect and reset write 0 from caller
     * threads. 0 starts over, 1 waits before a search, the even states 4 to 10 send a handshake
     * datagram, the odd states 5 to 11 wait for its reply, 12 is connected and idle, and 13 waits
     * for a command reply; the default case sends any other value back to 0.
     */
    public volatile int state = 0;
    public String robotInfo = "";
    /**
     * firstReply, secondReply and thirdReply hold the handshake answers as hex text, eight
     * lowercase digits per 32-bit word, and state 1 clears all of them.
     */
    public String firstReply = "";
    public String secondReply = "";
    public String thirdReply = "";
    /**
     * Set to 0 in state 0, to 4 when a handshake send throws inside sendPacket, and to 3 when a
     * reply times out or command retries run out.
     */
    private int errorCode = 0;

    //Remote Data
    public final int defaultPort = 3358;            //默认udp端口
    /**
     * The local bind starts one port above the remote default and counts upward until a bind
     * succeeds.
     */
    public final int firstPort = defaultPort + 1;   //起始udp端口
    public String remoteHost = "10.1.1.1";          //默认远程地址
    public int remotePort = defaultPort;            //默认远程端口
    /**
     * Four leading bytes (marker, type, two length bytes) plus the two bytes that follow the data;
     * a full frame is the data length plus this value.
     */
    private final int headerLength = 6;             //通讯标头长度
    private DatagramSocket socket = null;           //udp套接字
    /**
     * receiveBuffer, receivePacket and receivedLength are used only by the receive thread, which
     * reuses the one 2048-byte buffer for every datagram.
     */
    private byte[] receiveBuffer = null;            //接收缓冲区
    private DatagramPacket receivePacket;           //当前接收数据包
    private int receivedLength = 0;                 //当前接收长度

    //Boolean Flags
    private boolean silent = false;                 //不使用EventBus发送广播
    private boolean autoDiscover = true;            //是否使用自动寻找主板
    private boolean searchPaused = false;           //搜索是否已暂停
    /**
     * Set by connect; state 1 moves the pending host and port into remoteHost and remotePort just
     * before the next search, then clears this flag.
     */
    public boolean hasPendingTarget = false;        //是否有挂起的连接目标
    public String pendingHost = "10.1.1.1";         //挂起的连接目标IP
    public int pendingPort = defaultPort;           //挂起的连接目标端口
    private boolean launchedFromMain = false;       //是否从Main Activity启动的Service

    //Instance
    private static VoltBot_UDP_Service instance = null;

    //binder
    public class LocalBinder extends Binder{
        /**
         * Lets a client in the same process call the service's public methods directly after
         * binding.
         */
        public VoltBot_UDP_Service getService(){
            return VoltBot_UDP_Service.this;
        }
    }

    //binder to bind
    private final IBinder binder = new LocalBinder();


    /**
     * Holds one callback for each sendQueue entry, in the same order, so the head callback always
     * belongs to the frame at the head of sendQueue.
     */
    ConcurrentLinkedQueue<PacketCallback> callbackQueue = new ConcurrentLinkedQueue<>();
    ConcurrentLinkedQueue<byte[]> sendQueue = new ConcurrentLinkedQueue<>();
    /**
     * Filled only by the receive thread; the main thread polls it in the handshake states and
     * peeks at it in state 13.
     */
    ConcurrentLinkedQueue<byte[]> receiveQueue = new ConcurrentLinkedQueue<>();

    //此线程维护UDP服务；发送数据。
    private final Thread mainThread = new Thread(){
        @Override
        public void run(){

            // Starts at firstPort and grows by one for each port that is already taken.
            int bind_port = firstPort;

            // failed_count counts state-1 ticks, and a search begins when it reaches
            // fail_count_max. The limit starts at 20 ticks (about 2 s) and grows to 30, then 40,
            // after each search. States 0 and 12 set it back to 20.
            int failed_count = 0;

            int fail_count_max = 20;

            // Counts command sends since the last time any reply was seen in state 13; six
            // unanswered sends end the connection.
            int packet_count = 0;

            if(socket != null){
                socket.close();
            }

            // Tries each port in turn; if every port up to 0xFFFF fails, the thread returns and
            // the service never starts its state machine.
            while(socket == null){
                try{
                    socket = new DatagramSocket(bind_port);
                }catch (SocketException e){
                    bind_port++;
                    if(bind_port < 0xFFFF){
                        continue;
                    }else{
                        Log.i("","service start failed!");
                        return;
                    }
                }
            }

            // The receive thread is started only after the socket exists, although its own loop
            // also waits while socket is null.
            if(!receiveThread.isAlive()){
                receiveThread.start();
            }

            byte[] last_data = null;

            int stateTicks = 0;

            for(;;){

                // A socket closed by onDestroy shows up here as null and forces a restart from
                // state 0.
                if(socket == null) state = 0;

                switch (state) {
                    case 0:{//UDP initial
                        errorCode = 0;
                        // State 0 moves on only when a socket exists; the retry limits are reset
                        // for a fresh search.
                        if(socket != null) state = 1;
                        failed_count = 0;
                        fail_count_max = 20;
                    }break;
                    case 1:{//wait for a while start search
                        robotInfo = "";
                        firstReply = "";
                        secondReply = "";
                        thirdReply = "";
                        // While the search is paused the counter stops, so the service stays in
                        // state 1 without sending anything.
                        if(!searchPaused && ++failed_count >= fail_count_max) {
                            if(fail_count_max < 40) fail_count_max += 10;
                            state = 4;
                            if(hasPendingTarget){
                                remoteHost = pendingHost;
                                remotePort = pendingPort;
                                hasPendingTarget = false;
                            }
                            // The pending target is applied first and discovery runs after it;
                            // with auto-discovery on, detectGatewayAddress always assigns
                            // remoteHost and remotePort, so the pending values last only while
                            // auto-discovery is off.
                            if(autoDiscover) detectGatewayAddress();
                            failed_count = 0;
                        }
                        stateTicks = 0;
                        packet_count = 0;
                    }break;
                    case 4:{//setup a search to local newwork
                        // An empty datagram serves as the search probe; any send failure returns
                        // to state 1 with sendPacket's code in errorCode.
                        int result = sendPacket(new byte[] {});
                        if(result != 0){
                            errorCode = result;
                            state = 1;
                        }else state = 5;
                        stateTicks = 0;
                    }break;
                    case 5:{//search local network
                        // Each tick sleeps 100 ms, so 100 ticks gives the board about 10 s to
                        // answer before a no-reply broadcast and a return to state 1.
                        if(stateTicks < 100){
                            for(;;){
                                if(receiveQueue.isEmpty()) break;
                                byte[] packet = receiveQueue.poll();
                                if (packet == null) break;
                                //Header
                                if (!(CommandEncoder.toUnsigned(packet[0]) == 170 && packet[1] == 0)) continue;

                                // Bytes 2 and 3 form a little-endian data length; for example,
                                // 0x08 and 0x00 give 8, so data sits at indexes 4 to 11 and index
                                // 13 must hold 0x0E.
                                int dataLen = (CommandEncoder.toUnsigned(packet[3]) << 8) + CommandEncoder.toUnsigned(packet[2]);
                                // Rejects frames too short to contain the trailing byte at 5 plus
                                // the data length, which also keeps the next index read in range.
                                if (5 + dataLen >= packet.length) continue;


                                // Frames with a data length from 1 to 3 pass these checks but are
                                // ignored by the branches below.
                                if (CommandEncoder.toUnsigned(packet[5 + dataLen]) == 0x0E && CommandEncoder.verifyChecksum(packet, 4, dataLen + 4)) {
                                    if (dataLen < 4) {
                                        // An empty payload sets the fixed robotInfo text and jumps
                                        // straight to state 12, skipping the three later handshake
                                        // steps.
                                        if (dataLen == 0) {
                                            robotInfo = "VoltRobot-20180730";
                                            firstReply = "";
                                            secondReply = "";
                                            thirdReply = "";
                                            state = 12;
                                            if (!silent) {
                                                EventBus.getDefault().post(new BroadcastMessage("com.cylenor.voltbot.ACTION_APP_IS_NEWER"));
                                            }
                                            // This break leaves only the queue-draining loop; any
                                            // frames still queued stay there, and the switch still
                                            // finishes normally.
                                            break;
                                        }
                                    } else {
                                        byte[] replyBytes = new byte[dataLen];
                                        System.arraycopy(packet, 4, replyBytes, 0, dataLen);
                                        // Builds the payload text with the platform default
                                        // charset; only text that starts with the prefix below
                                        // completes this step.
                                        robotInfo = new String(replyBytes);

                                        if (robotInfo.startsWith("VoltRobot-")) {
                                            // Characters 10 to 17 after the prefix hold the
                                            // version. Exactly ten characters gives an empty
                                            // version, which is just logged.
                                            if (robotInfo.substring(10, Math.min(18, robotInfo.length())).equals("")) {
                                                Log.d("VoltBot_UDP", "Connected: " + robotInfo + "@" + remoteHost);
                                            } else {
                                                int robot_supported_protocol_version = 0;
                                                try{
                                                    // A version that does not parse leaves
                                                    // robot_supported_protocol_version at 0.
                                                    robot_supported_protocol_version = Integer.parseInt(robotInfo.substring(10, Math.min(18, robotInfo.length())));
                                                }catch (NumberFormatException e){}
                                                int app_supported_protocol_version = 0;
                                                try{
                                                    app_supported_protocol_version = Integer.valueOf("");
                                                }catch (NumberFormatException e){
                                                    Log.d("VoltBot_UDP", "APP_SUPPORTED_PROTOCOL_VERSION:20220304");
                                                }
                                                // A robot version not above the app value posts the
                                                // app-is-newer broadcast; otherwise it posts the
                                                // robot-is-newer broadcast.
                                                if(robot_supported_protocol_version <= app_supported_protocol_version) {
                                                    Log.d("VoltBot_UDP", "Connected with a older version: " + robotInfo + "@" + remoteHost);
                                                    if(!silent){
                                                        EventBus.getDefault().post(new BroadcastMessage("com.cylenor.voltbot.ACTION_APP_IS_NEWER"));
                                                    }
                                                }else{
                                                    Log.d("VoltBot_UDP", "Connected with a newer version: " + robotInfo + "@" + remoteHost);
                                                    if(!silent){
                                                        EventBus.getDefault().post(new BroadcastMessage("com.cylenor.voltbot.ACTION_VOLTBOT_IS_NEWER"));
                                                    }
                                                }
                                            }
                                            // Either version case continues with the second
                                            // handshake probe.
                                            state = 6;
                                            break;
                                        }
                                    }
                                }
                            }
                        }else{
                            state = 1;
                            if(!silent){
                                EventBus.getDefault().post(new BroadcastMessage("com.cylenor.voltbot.ACTION_NO_REPLY"));
                            }
                            Log.d("VoltBot_UDP","Connect failed: " + remoteHost);
                            errorCode = 3;
                            stateTicks = 0;
                        }

                    }break;
                    case 6:{//setup a touch to reply the machine found at 5
                        int result = sendPacket(new byte[] {});
                        if(result != 0){
                            errorCode = result;
                            state = 1;
                        }else state = 7;
                        stateTicks = 0;
                    }break;
                    case 7:{
                        boolean reply_received = false;
                        if(stateTicks < 100){
                            for(;;){
                                if(receiveQueue.isEmpty()) break;
                                byte[] packet = receiveQueue.poll();
                                if (packet == null) break;
                                // Each polled frame first clears firstReply, so a failed frame
                                // never leaves partial text behind.
                                firstReply = "";
                                //Header
                                if (!(CommandEncoder.toUnsigned(packet[0]) == 170 && packet[1] == 1)) continue;

                                int dataLen = (CommandEncoder.toUnsigned(packet[3]) << 8) + CommandEncoder.toUnsigned(packet[2]);
                                if (5 + dataLen >= packet.length) continue;

                                if (CommandEncoder.toUnsigned(packet[5 + dataLen]) == 0x0E && CommandEncoder.verifyChecksum(packet, 4, dataLen + 4) && dataLen >= 4) {
                                    // Every whole 32-bit word in the payload adds eight hex
                                    // digits; for example, a data length of 8 yields 16 digits and
                                    // a length of 6 yields 8, since the leftover 2 bytes are
                                    // ignored.
                                    for(int i = 0; i < (dataLen / 4); i++){
                                        firstReply += String.format(Locale.US,"%08x",CommandEncoder.readInt(packet,4 + i * 4));
                                    }
                                }
                                // Only a frame that produced text counts as the reply; other
                                // frames are consumed and the wait goes on until the tick limit.
                                if(!firstReply.equals("")) {
                                    reply_received = true;
                                    break;
                                }
                            }
                        }else{
                            state = 1;
                            // This timeout posts without checking silent, unlike the search-state
                            // timeout.
                            EventBus.getDefault().post(new BroadcastMessage("com.cylenor.voltbot.ACTION_NO_REPLY"));
                            Log.d("VoltBot_UDP","Connect failed: " + remoteHost);
                            errorCode = 3;
                            stateTicks = 0;
                        }

                        // A received reply sends the next handshake probe on the following tick.
                        if(reply_received) {
                            state = 8;
                        }

                    }break;
                    case 8:{//setup a new touch to reply the machine found at 7
                        int result = sendPacket(new byte[] {});
                        if(result != 0){
                            errorCode = result;
                            state = 1;
                        }else state = 9;
                        stateTicks = 0;
                    }break;
                    case 9:{
                        boolean reply_received = false;
                        if(stateTicks < 100){
                            for(;;){
                                if(receiveQueue.isEmpty()) break;
                                byte[] packet = receiveQueue.poll();
                                if (packet == null) break;
                                // Same as state 7, but for frames of type 2, with the text stored
                                // in secondReply.
                                secondReply = "";
                                //Header
                                if (!(CommandEncoder.toUnsigned(packet[0]) == 170 && packet[1] == 2)) continue;

                                int dataLen = (CommandEncoder.toUnsigned(packet[3]) << 8) + CommandEncoder.toUnsigned(packet[2]);
                                if (5 + dataLen >= packet.length) continue;

                                if (CommandEncoder.toUnsigned(packet[5 + dataLen]) == 0x0E && CommandEncoder.verifyChecksum(packet, 4, dataLen + 4) && dataLen >= 4) {
                                    for(int i = 0; i < (dataLen / 4); i++){
                                        secondReply += String.format(Locale.US,"%08x",CommandEncoder.readInt(packet,4 + i * 4));
                                    }
                                }
                                if(!secondReply.equals("")) {
                                    reply_received = true;
                                    break;
                                }
                            }
                        }else{
                            state = 1;
                            EventBus.getDefault().post(new BroadcastMessage("com.cylenor.voltbot.ACTION_NO_REPLY"));
                            Log.d("VoltBot_UDP","Connect failed: " + remoteHost);
                            errorCode = 3;
                            stateTicks = 0;
                        }
                        if(reply_received) {
                            state = 10;
                        }

                    }break;
                    case 10:{//setup the last touch to reply
                        int result = sendPacket(new byte[] {});
                        if(result != 0){
                            errorCode = result;
                            state = 1;
                        }else state = 11;
                        stateTicks = 0;
                    }break;
                    case 11:{
                        boolean reply_received = false;
                        if(stateTicks < 100){
                            for(;;){
                                if(receiveQueue.isEmpty()) break;
                                byte[] packet = receiveQueue.poll();
                                if (packet == null) break;
                                // Same as state 7, but for frames of type 3, with the text stored
                                // in thirdReply.
                                thirdReply = "";
                                //Header
                                if (!(CommandEncoder.toUnsigned(packet[0]) == 170 && packet[1] == 3)) continue;

                                int dataLen = (CommandEncoder.toUnsigned(packet[3]) << 8) + CommandEncoder.toUnsigned(packet[2]);
                                if (5 + dataLen >= packet.length) continue;

                                if (CommandEncoder.toUnsigned(packet[5 + dataLen]) == 0x0E && CommandEncoder.verifyChecksum(packet, 4, dataLen + 4) && dataLen >= 4) {
                                    for(int i = 0; i < (dataLen / 4); i++){
                                        thirdReply += String.format(Locale.US,"%08x",CommandEncoder.readInt(packet,4 + i * 4));
                                    }
                                }
                                if(!thirdReply.equals("")) {
                                    reply_received = true;
                                    break;
                                }
                            }
                        }else{
                            state = 1;
                            EventBus.getDefault().post(new BroadcastMessage("com.cylenor.voltbot.ACTION_NO_REPLY"));
                            Log.d("VoltBot_UDP","Connect failed: " + remoteHost);
                            errorCode = 3;
                            stateTicks = 0;
                        }
                        if(reply_received) {
                            // The connected broadcast is posted only at the end of the full
                            // handshake; the empty-payload shortcut in state 5 does not post it.
                            state = 12;

                            EventBus.getDefault().post(new BroadcastMessage("com.cylenor.voltbot.ACTION_CONNECTED"));
                        }

                    }break;
                    case 12:{//main io
                        if(!sendQueue.isEmpty()){
                            // The head is only peeked, so it stays queued for resends until a
                            // matching reply removes it in state 13.
                            last_data = sendQueue.peek();
                            if(last_data != null) {
                                packet_count++;
                                try{
                                    // Host lookup and send happen on every attempt; a send that
                                    // throws leaves the state at 12, so the same frame is tried
                                    // again on the next tick without a limit.
                                    DatagramPacket packet = new DatagramPacket(last_data, last_data.length, InetAddress.getByName(remoteHost), remotePort);
                                    socket.send(packet);
                                    state = 13;
                                    stateTicks = 0;
                                } catch (SocketException | UnknownHostException e) {
                                    e.printStackTrace();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                        // Reaching the connected state resets the search interval, so a later drop
                        // starts searching again after about 2 s.
                        fail_count_max = 20;
                    }break;
                    case 13:{//retry
                        // Checked before the timeout: after six sends with no reply arriving, the
                        // next tick drops both queues, reports no reply and returns to state 1.
                        if(packet_count > 5){
                            state = 1;
                            sendQueue.clear();
                            callbackQueue.clear();
                            if(!silent){
                                EventBus.getDefault().post(new BroadcastMessage("com.cylenor.voltbot.ACTION_NO_REPLY"));
                            }
                            errorCode = 3;
                            packet_count = 0;
                        }
                        else if(stateTicks >= 15){
                            state = 12;
                        }
                        else if(!receiveQueue.isEmpty()){
                            byte[] data = receiveQueue.peek();
                            if (data != null) {
                                // A reply counts as the answer when its second byte equals that of
                                // the last frame sent; then the frame and its callback leave their
                                // queues together.
                                if (last_data != null && last_data[1] == data[1]) {
                                    sendQueue.poll();
                                    state = 12;
                                    // Any other queued frames are discarded once a match is found,
                                    // so late duplicates cannot match the next command.
                                    receiveQueue.clear();
                                    PacketCallback cb = callbackQueue.poll();
                                    if(cb != null) {
                                        // Uses the same little-endian length as the handshake; for
                                        // a data length of 8, a PacketEvent gets bytes 0 to 11
                                        // (header plus data) and any other callback gets bytes 4
                                        // to 11.
                                        int dataLen = (CommandEncoder.toUnsigned(data[3]) << 8) + CommandEncoder.toUnsigned(data[2]);
                                        if(cb.getClass() == PacketEvent.class)
                                            cb.setData(Arrays.copyOfRange(data, 0, dataLen + 4));
                                        else cb.setData(Arrays.copyOfRange(data, 4, dataLen + 4));
                                        // DefaultCallback entries, queued by queueBytes, are
                                        // consumed without an event; any other callback is posted
                                        // on EventBus as it is.
                                        if(!cb.getClass().equals(DefaultCallback.class)){
                                            EventBus.getDefault().post(cb);
                                        }
                                    }
                                }else receiveQueue.poll();
                            }
                            // Seeing any frame resets the resend count, whether or not it matched.
                            packet_count = 0;
                        }
                    }break;
                    default:{
                        state = 0;
                    }break;
                }

                // The tick counter drives every timeout above; states that start a wait set it to
                // 0 first, so the first wait tick counts as 1.
                stateTicks++;
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    // An interrupt from onDestroy ends the loop during the sleep.
                    break;
                }
            }

        }
    };

    /**
     * Blocks on the shared socket and queues copies of the datagrams that pass the checks; it
     * sleeps 500 ms at a time while no socket exists.
     */
    private final Thread receiveThread = new Thread(){
        @Override
        public void run(){

            if (receiveBuffer == null) {
                receiveBuffer = new byte[2048];
                receivedLength = 0;
            }
            // One packet object is reused; receive updates its length for each datagram.
            receivePacket = new DatagramPacket(receiveBuffer, receiveBuffer.length);

            while(!isInterrupted()){
                if(socket != null){
                    try {
                        // Closing the socket in onDestroy makes this blocking call throw, which
                        // lets the interrupt check end the loop.
                        socket.receive(receivePacket);
                    } catch (SocketException e) {
                        e.printStackTrace();
                        Log.i("VoltBot Service:","UDPReceeive is down");
                    } catch (IOException e) {
                        e.printStackTrace();
                        Log.i("VoltBot Service:","UDPReceeive io error");
                    }
                    if(receivePacket != null) {
                        receivedLength = receivePacket.getLength();
                        // Datagrams shorter than the 6-byte header are skipped.
                        if (receivedLength < headerLength || receivedLength > receiveBuffer.length) continue;
                        // Checks the start marker and an end marker of 0x0E at the last received
                        // byte, before any length field is trusted.
                        if (!(CommandEncoder.toUnsigned(receiveBuffer[0]) == 170 && CommandEncoder.toUnsigned(receiveBuffer[receivedLength - 1]) == 0x0E)) continue;
                        // The declared frame size is the data length plus 6. For example, a
                        // 14-byte datagram declaring 8 bytes gives 14 and is accepted, while one
                        // declaring 12 gives 18 and is dropped.
                        int frameLength = (CommandEncoder.toUnsigned(receiveBuffer[3]) << 8) + CommandEncoder.toUnsigned(receiveBuffer[2]) + headerLength;
                        // Copies only the received bytes, because the shared buffer is overwritten
                        // by the next datagram.
                        if (receivedLength >= frameLength && CommandEncoder.verifyChecksum(receiveBuffer, 4, receivedLength - 2)) receiveQueue.offer(Arrays.copyOf(receiveBuffer, receivedLength));
                    }
                }else{
                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                        break;
                    }
                }
            }

        }
    };

    public static VoltBot_UDP_Service getInstance(){
        return instance;
    }

    /**
     * Picks the device's own non-loopback IPv4 address as the remote host, trying up to three
     * interface scans in turn and stopping at the first scan that finds one. When several
     * addresses qualify, the last one seen wins and a log line notes the extra ones. If every scan
     * finds nothing, the default host is restored; the default port is always used.
     */
    private void detectGatewayAddress(){
        String foundAddress = "";
        try {
            Enumeration<NetworkInterface> interfaceEnumeration = NetworkInterface.getNetworkInterfaces();
            while (interfaceEnumeration.hasMoreElements()) {
                NetworkInterface networkInterface = interfaceEnumeration.nextElement();
                Enumeration<InetAddress> inetAddressEnumeration = networkInterface.getInetAddresses();
                while (inetAddressEnumeration.hasMoreElements()) {
                    InetAddress address = inetAddressEnumeration.nextElement();
                    // The first scan accepts only interfaces whose name contains "wlan".
                    if (!networkInterface.getName().contains("wlan")) continue;
                    if (address.isLoopbackAddress()) continue;
                    boolean isIPV4 = true;
                    // A colon in the text form marks an IPv6 address, which is skipped.
                    if (address.getHostAddress().indexOf(':') >= 0) isIPV4 = false;
                    if (!isIPV4) continue;
                    if (!foundAddress.equals("")) Log.i("VoltBot_UDP", "This device has many gateway address.");
                    foundAddress = CommandEncoder.ipToString(address.getAddress());
                }
            }
            if(!foundAddress.equals("")) {
                remoteHost = foundAddress;
                remotePort = defaultPort;
            }
        } catch (SocketException e) {
            Log.e("VoltBot_UDP", e.toString());
        }
        // The second scan repeats the first with a different interface-name check.
        if(foundAddress.equals("")){
            try {
                Enumeration<NetworkInterface> interfaceEnumeration = NetworkInterface.getNetworkInterfaces();
                while (interfaceEnumeration.hasMoreElements()) {
                    NetworkInterface networkInterface = interfaceEnumeration.nextElement();
                    Enumeration<InetAddress> inetAddressEnumeration = networkInterface.getInetAddresses();
                    while (inetAddressEnumeration.hasMoreElements()) {
                        InetAddress address = inetAddressEnumeration.nextElement();
                        if (!networkInterface.getName().contains("")) continue;
                        if (address.isLoopbackAddress()) continue;
                        boolean isIPV4 = true;
                        if (address.getHostAddress().indexOf(':') >= 0) isIPV4 = false;
                        if (!isIPV4) continue;
                        if (!foundAddress.equals("")) Log.i("VoltBot_UDP", "This device has many gateway address.");
                        foundAddress = CommandEncoder.ipToString(address.getAddress());
                    }
                }
                if(!foundAddress.equals("")) {
                    remoteHost = foundAddress;
                    remotePort = defaultPort;
                }
            } catch (SocketException e) {
                Log.e("VoltBot_UDP", e.toString());
            }
        }
        // The last scan applies no name filter and accepts any non-loopback IPv4 address.
        if(foundAddress.equals("")){
            try {
                Enumeration<NetworkInterface> interfaceEnumeration = NetworkInterface.getNetworkInterfaces();
                while (interfaceEnumeration.hasMoreElements()) {
                    NetworkInterface networkInterface = interfaceEnumeration.nextElement();
                    Enumeration<InetAddress> inetAddressEnumeration = networkInterface.getInetAddresses();
                    while (inetAddressEnumeration.hasMoreElements()) {
                        InetAddress address = inetAddressEnumeration.nextElement();
                        if (address.isLoopbackAddress()) continue;
                        boolean isIPV4 = true;
                        if (address.getHostAddress().indexOf(':') >= 0) isIPV4 = false;
                        if (!isIPV4) continue;
                        if (!foundAddress.equals("")) Log.i("VoltBot_UDP", "This device has many gateway address.");
                        foundAddress = CommandEncoder.ipToString(address.getAddress());
                    }
                }
                if(!foundAddress.equals("")) {
                    remoteHost = foundAddress;
                    remotePort = defaultPort;
                }
            } catch (SocketException e) {
                Log.e("VoltBot_UDP", e.toString());
            }
        }
        if(foundAddress.equals("")){
            remoteHost = "10.1.1.1";
            remotePort = defaultPort;
        }
    }

    /**
     * Sends one datagram to the current remote host and returns 0, or 4 if lookup or sending
     * throws. It first clears all three queues, so it is meant for the handshake: any pending
     * commands, callbacks and stale replies are dropped.
     */
    private int sendPacket(byte[] data){

        try {
            callbackQueue.clear();
            sendQueue.clear();
            receiveQueue.clear();
            DatagramPacket packet = new DatagramPacket(data,data.length, InetAddress.getByName(remoteHost), remotePort);
            socket.send(packet);
        } catch (SocketException e) {
            e.printStackTrace();
            return 4;
        } catch (UnknownHostException e) {
            e.printStackTrace();
            return 4;
        } catch (IOException e) {
            e.printStackTrace();
            return 4;
        }

        return 0;
    }

    /**
     * Wraps the command with CommandEncoder.buildPacket and queues it without a caller callback.
     */
    public int sendText(byte[] command){
        return queueBytes(CommandEncoder.buildPacket(command));
    }

    public int queueBytes(byte[] data){
        // Accepts frames in states 12 and 13 only, with at most 10 waiting; it returns 0 when
        // queued and 1 when rejected.
        if(state >= 12) {//connected
            if(sendQueue.size() < 10) {
                sendQueue.offer(data);
                // A placeholder callback keeps both queues in step, so replies to later frames
                // reach their own callbacks.
                callbackQueue.offer(new DefaultCallback());
                return 0;
            }
        }else {//not initialized or connecting
            if (!silent) {
                // A disconnected broadcast is posted only before the second handshake step; a
                // rejection in states 6 to 11, or because the queue is full, is silent.
                if(state < 6) {
                    EventBus.getDefault().post(new BroadcastMessage("com.cylenor.voltbot.ACTION_DISCONNECTED"));
                }
            }
        }
        return 1;
    }

    public int sendTextWithCallback(byte[] command, PacketCallback callback){
        return queueBytesWithCallback(CommandEncoder.buildPacket(command),callback);
    }


    /**
     * Same rules as queueBytes, but the given callback receives the reply data and is posted on
     * EventBus once the reply arrives.
     */
    public int queueBytesWithCallback(byte[] data, PacketCallback callback){
        if(state >= 12) {//connected
            if(sendQueue.size() < 10) {
                sendQueue.offer(data);
                callbackQueue.offer(callback);
                return 0;
            }
        }else {//not initialized or connecting
            if (!silent) {
                if(state < 6) {
                    EventBus.getDefault().post(new BroadcastMessage("com.cylenor.voltbot.ACTION_DISCONNECTED"));
                }
            }
        }
        return 1;
    }

    public void enableNotifications(){
        silent = false;
    }

    public void disableNotifications(){
        silent = true;
    }

    /**
     * Accepts ports from 1 to 65535 and hosts that pass CommandEncoder.isValidIpAddress; returns
     * false and changes nothing otherwise.
     */
    public boolean connect(String host, int port){
        if(port >= 65536 || port <= 0) return false;
        if(!CommandEncoder.isValidIpAddress(host)) return false;
        hasPendingTarget = true;
        pendingHost = host;
        pendingPort = port;
        // Restarting from state 0 drops any connection; the pending target takes effect when state
        // 1 next starts a search.
        state = 0;
        return true;
    }

    public void enableAutoDiscover(){
        autoDiscover = true;
    }

    public void disableAutoDiscover(){
        autoDiscover = false;
    }

    public int getErrorCode(){
        return errorCode;
    }

    /**
     * State 13, waiting for a command reply, still counts as connected.
     */
    public boolean isConnected(){
        return state >= 12;
    }

    public boolean isConnecting(){
        // True for states 2 to 11, which covers the handshake states 4 to 11.
        return state < 12 && state > 1;
    }

    public boolean isSendQueueEmpty(){
        return sendQueue.isEmpty();
    }

    /**
     * The main thread goes through state 0 back to state 1 and searches again after the usual
     * wait.
     */
    public void reset(){
        state = 0;
    }

    public void resumeSearch(){
        searchPaused = false;
    }

    /**
     * Pausing stops only new searches from state 1; a handshake already in progress carries on.
     */
    public void pauseSearch(){
        searchPaused = true;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding only publishes the instance and does not start the threads; that needs
        // onStartCommand.
        instance = this;
        return binder;
    }

    @Override
    public void onCreate(){
        super.onCreate();

    }

    @Override
    public void onDestroy(){
        // The socket is closed before the threads are interrupted so that the blocked receive call
        // returns; the joins then wait for both loops to end.
        socket.close();
        socket = null;
        receiveThread.interrupt();
        mainThread.interrupt();
        try {
            receiveThread.join();
            mainThread.join();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId){
        // The flag is only recorded here; the main thread is started once, and later start
        // commands leave the running thread alone.
        if(intent.getBooleanExtra("is_main", false)) launchedFromMain = true;
        if(!mainThread.isAlive()) mainThread.start();
        return START_NOT_STICKY;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Clears the static reference so that getInstance returns null after the last unbind.
        instance = null;
        return super.onUnbind(intent);
    }

}
