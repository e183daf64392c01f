/*
 * Runs one Bluetooth RFCOMM session per instance on its own thread. The constructor parses the
 * device name into a serial number and device type, then creates an insecure socket. run()
 * connects, sends a registration frame and loops over read(). It adds the received bytes to a
 * buffer until a Trama45 can be built from them, and then reports onConnected once. Every chunk
 * also goes to onReceive. The loop ends when read() returns null or an exception escapes, and the
 * receiver then gets onConnectingError or onDisconnected.
 */
package com.qualario.agsdlink510.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import com.qualario.agsdlink510.protocol.Trama23;
import com.qualario.agsdlink510.protocol.Trama45;
import com.qualario.agsdlink510.util.LogHelper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.UUID;

public class BlueConnection extends Thread {

    private final BluetoothDevice device;
    private BluetoothSocket socket;
    private UUID uuid;

    public BluetoothDevice getDevice() {
        return device;
    }

    public BlueConnection(BluetoothDevice device, UUID uuid){
        this.device = device;
        this.uuid = uuid;

        // Field initializers run before this constructor body, so analize() overwrites the
        // defaults Termotel and 0. If parsing throws, those defaults stay.
        analize();

        try {
            // This only creates the socket; the connection itself is opened in run().
            socket = device.createInsecureRfcommSocketToServiceRecord(uuid);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private BlueConnectionReceiver blueConnectionReceiver = null;

    public void setReceiver(BlueConnectionReceiver blueConnectionReceiver){
        this.blueConnectionReceiver = blueConnectionReceiver;
    }

    private Object userData;

    public Object getUserData() {
        return userData;
    }
    public void setUserData(Object userData) {
        this.userData = userData;
    }

    private int serialNumber = 0;
    public int getSerialNumber() {
        return serialNumber;
    }
    public void setSerialNumber(int serialNumber) {
        this.serialNumber = serialNumber;
    }

    public enum DeviceType{
        Termotel,
        MTi
    }



    private BlueConnection.DeviceType deviceType = DeviceType.Termotel;

    public DeviceType getDeviceType() {
        return deviceType;
    }

    public void setDeviceType(DeviceType deviceType) {
        this.deviceType = deviceType;
    }

    @Override
    public void run(){
        try {
            LogHelper.instance().i(this, "Conectando a " + device.getName() + " ...");

            if (!socket.isConnected())
                socket.connect();

            LogHelper.instance().i(this, "Conectado a " + device.getName());

            ByteArrayOutputStream buff = new ByteArrayOutputStream();

            boolean connectedEnviado = false;

            // The registration frame goes out once, right after connecting and before the first
            // read.
            Trama23 tramaRegistro = Trama23.get(Trama23.TRAMA_REGISTRO);
            send(tramaRegistro.getBytes());

            byte[] data;
            // The loop stops when read() returns null, which happens when it catches an
            // IOException.
            while((data = read()) != null){
                LogHelper.instance().i(this,"connectedEnviado = " + connectedEnviado);

                // buff keeps every chunk until a Trama45 parses and is never cleared, so a frame
                // split over several reads is still found.
                if (!connectedEnviado && data.length > 0) {
                    buff.write(data, 0, data.length);

                    try {
                        // The object is built only to test the buffered bytes. If it throws
                        // TramaNoEncontradaException, connectedEnviado stays false and the next
                        // chunk is appended.
                        new Trama45(buff);

                        if (this.blueConnectionReceiver != null)
                            this.blueConnectionReceiver.onConnected(this);

                        connectedEnviado = true;
                    }
                    catch (Trama45.TramaNoEncontradaException e){
                    e.printStackTrace();
                    }
                }

                // Every chunk is forwarded, including the one that completed the first frame,
                // which arrives after onConnected.
                if (this.blueConnectionReceiver != null)
                    this.blueConnectionReceiver.onReceive(this, data);


                LogHelper.instance().i(this, "Esperando ... " + socket.isConnected());

                // The thread waits 3 s between reads. Bytes that arrive meanwhile stay in the
                // socket stream and are returned by the next read, up to 1024 at a time.
                Thread.sleep(3000);
            }

            // A normal end of the loop is turned into the same onDisconnected path as an
            // interrupt.
            throw  new InterruptedException("Connection Lost");
        } catch (IOException connectException) {
            // Only socket.connect() can land here, since read() and send() catch their own
            // IOExceptions.
            LogHelper.instance().e(this, connectException.getMessage(), connectException);
            connectException.printStackTrace();

            if (this.blueConnectionReceiver != null)
                this.blueConnectionReceiver.onConnectingError(this);
        }
        catch(InterruptedException e) {
            LogHelper.instance().e(this, e.getMessage(), e);

            if (this.blueConnectionReceiver != null)
                this.blueConnectionReceiver.onDisconnected(this);

        } catch (Exception e) {
            // This branch also catches the NegativeArraySizeException that read() throws when the
            // stream ends (count -1).
            LogHelper.instance().e(this, e.getMessage(), e);

            if (this.blueConnectionReceiver != null)
                this.blueConnectionReceiver.onDisconnected(this);

        }
    }

    public void send(byte[] data) {
        try {
            LogHelper.instance().i(this, "BlueConnection.send " + array2Hex(data));

            socket.getOutputStream().write(data);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Blocks until data arrives and returns at most 1024 bytes, or null if the read failed.
     */
    public byte[] read(){
        byte[] buffer = new byte[1024];
        byte[] bs = null;
        try
        {
            int count = socket.getInputStream().read(buffer, 0, 1024);

            // The array is trimmed to the bytes actually read; for example, 5 bytes read give a
            // 5-byte array.
            bs = Arrays.copyOf(buffer, count);

            LogHelper.instance().i(this, "BlueConnection.read " + array2Hex(bs));
        }
        catch (IOException e) {
            e.printStackTrace();
        }

        return bs;

    }

    /**
     * Each byte is masked to 0..255 and padded to two digits, so {0x0A, (byte)0xFF} gives "0aff".
     */
    private String array2Hex(byte[] myBuffer) {
        StringBuilder outStr = new StringBuilder();
        for(byte b:myBuffer) {
            String st = Integer.toHexString(b&0xFF);
            if(st.length()==1)st="0"+st;
            outStr.append(st);
        }

        return outStr.toString();
    }

    public void close() {
        try {
            socket.close();

            LogHelper.instance().i(this, "BlueConnection close");

            // Thread.interrupted() only tests and clears the flag of the thread calling close().
            // The run loop ends because the closed socket makes its pending read fail.
            Thread.interrupted();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * - Los antiguos Termotel el nombre es de la forma. AGS xxxx.
     * La xxxx es el número de serie.
     * - Los nuevos AGSM MTi el nombre es de la forma. AGSM MTi xx.
     * El número de serie es xx.
     */
    private void analize()  {
        try {
            // "AGSM MTi 12" splits into three tokens and gives serial 12 with type MTi; "AGS 1234"
            // gives 1234 with type Termotel.
            String[] elem = device.getName().split(" ");

            if (elem[0].compareTo("AGSM") == 0) {
                serialNumber = Integer.parseInt(elem[elem.length-1]);
                deviceType = DeviceType.MTi;
            }
            else if (elem[0].compareTo("AGS") == 0){
                serialNumber = Integer.parseInt(elem[elem.length-1]);
                deviceType = DeviceType.Termotel;
            }
            else{
                // For any other prefix, the second token is the serial number and the type keeps
                // its default. A one-word name throws here and is only logged.
                serialNumber = Integer.parseInt(elem[1]);
            }

        }
        catch (Exception e){
            LogHelper.instance().e(this, e.getMessage());
        }

    }
}
