/*
 * Runs an up-to-eight-player Bluetooth session, either as the server in slot 0 or as a client that
 * discovers a server and joins it. The current mode is a number kept in app.flags: setMode leaves
 * the old mode and enters the new one, and discovery then moves forward through the JSR-82
 * callbacks, which feed a device queue and fill free slots with found service records. The
 * per-slot arrays share one slot index from 0 to 7: attachConnection fills a slot, and sending
 * type 30 to a slot empties it. Packets are byte arrays whose first four bytes hold a
 * little-endian type and payload length. receiveAll polls the slots and passes each packet to
 * handlePacket, which handles link types below 256 and hands the rest to the host.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Stack;
import java.util.Vector;

import javax.bluetooth.DataElement;
import javax.bluetooth.DeviceClass;
import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.DiscoveryListener;
import javax.bluetooth.L2CAPConnection;
import javax.bluetooth.L2CAPConnectionNotifier;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.RemoteDevice;
import javax.bluetooth.ServiceRecord;
import javax.bluetooth.UUID;
import javax.microedition.io.Connection;
import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;
import javax.microedition.io.StreamConnectionNotifier;

public final class BluetoothLink
  implements DiscoveryListener, Runnable
{
  /**
   * Per slot, either an open Connection or, after discovery, a ServiceRecord of a found server;
   * null marks a free slot.
   */
  protected Object[] connections;
  public DataInputStream[] inputs;
  public DataOutputStream[] outputs;
  protected Connection connection;
  protected Thread thread;
  public String[] peerNames;
  public byte[][] peerIds;
  public String localName;
  public int localSlot;
  public int playerCount;
  protected Heartbeat heartbeat;
  protected LocalDevice localDevice;
  protected DiscoveryAgent discoveryAgent;
  /**
   * Devices still to be service-searched, filled from pre-known devices and inquiry results and
   * popped one at a time by advanceDiscovery.
   */
  protected Stack deviceQueue;
  protected int serviceSearchId;
  protected Vector searchIds;
  protected final UUID serviceUuid;
  protected Traffic host;
  private final Traffic app;

  public BluetoothLink(Traffic app, Traffic host)
  {
    this.app = app;
    this.host = null;
    // Every per-slot array has eight entries, and slot numbers are checked against 0 to 7
    // throughout.
    this.connections = new Object[8];
    this.inputs = new DataInputStream[8];
    this.outputs = new DataOutputStream[8];
    this.peerNames = new String[8];
    // Each player has a 4-byte id, copied as is into and out of type 23 packets.
    this.peerIds = new byte[8][4];
    this.localName = "";
    // Stays -1 until a slot is known: 0 when serving, or the value from a type 21 packet as a
    // client.
    this.localSlot = -1;
    this.heartbeat = new Heartbeat(this.app, this);
    this.deviceQueue = new Stack();
    this.serviceSearchId = 0;
    this.searchIds = new Vector();
    // The server registers under this UUID in mode 1048833, but clients do not search by it; they
    // match the service name "Traffic" instead.
    this.serviceUuid = new UUID("bce5b083226641f3a250f8981ea9eff9", false);
    this.host = host;
    this.localName = "Traffic";
    // Mode 1 fetches the local device and its discovery agent, which the discovery and server
    // modes use.
    setMode(1);
  }

  // Server loop: accepts incoming connections while the notifier is open.
  public void run()
  {
    try
    {
      // acceptAndOpen blocks; the loop stops once setMode clears connection, or on any exception,
      // which ends the thread.
      while (this.connection != null)
      {
        Object accepted = null;
        if ((this.connection instanceof L2CAPConnectionNotifier))
          accepted = ((L2CAPConnectionNotifier)this.connection).acceptAndOpen();
        if ((this.connection instanceof StreamConnectionNotifier))
          accepted = ((StreamConnectionNotifier)this.connection).acceptAndOpen();
        if (accepted != null)
          attachConnection(accepted, false);
      }
    }
    catch (Exception e)
    {
    }
  }

  /**
   * Returns false after reporting event 14 with the exception if any step throws; app.flags may
   * already hold the new mode by then.
   */
  public boolean setMode(int mode)
  {
    int previous = this.app.flags;
    try
    {
      // The host gets event 13 with the old mode before anything changes, and event 12 with the
      // new mode once app.flags is set.
      this.host.onGameEvent(13, previous, null, null);
      // leave the previous mode
      switch (previous)
      {
      case 65796:
        try
        {
          this.discoveryAgent.cancelInquiry(this);
        }
        catch (Exception e)
        {
        }
        break;
      case 1048833:
        // Closing and nulling the server notifier is what ends the accept loop in run().
        if (this.connection != null)
        {
          this.connection.close();
          this.connection = null;
        }
        this.thread = null;
        break;
      }
      this.app.flags = mode;
      this.host.onGameEvent(12, mode, null, null);
      switch (mode)
      {
      case 2:
        // Target 32 broadcasts to every slot but the local one, and each type 30 sent to a slot
        // also closes that slot.
        sendPacket(32, this.localSlot, 30, 0, null);
        break;
      }
      // enter the new mode
      switch (mode)
      {
      case 1:
        this.localDevice = LocalDevice.getLocalDevice();
        this.discoveryAgent = this.localDevice.getDiscoveryAgent();
        break;
      case 65794:
        for (int i = 0; i < 8; i++)
          this.connections[i] = null;
        this.deviceQueue.removeAllElements();
        // Pre-known devices are searched before any inquiry; mode 65795 then pops them one by one.
        RemoteDevice[] devices = this.discoveryAgent.retrieveDevices(DiscoveryAgent.PREKNOWN);
        if (devices != null)
          for (int i = 0; i < devices.length; i++)
            this.deviceQueue.push(devices[i]);
        setMode(65795);
        break;
      case 65795:
      case 65797:
        advanceDiscovery();
        break;
      case 65796:
        // Inquiry results arrive in deviceDiscovered, and inquiryCompleted then moves on to mode
        // 65797.
        this.discoveryAgent.startInquiry(DiscoveryAgent.GIAC, this);
        break;
      case 1048833:
        // Opens an SPP server notifier; the name given here is the service name that
        // servicesDiscovered on clients compares against.
        this.connection = Connector.open("btspp://localhost:" + this.serviceUuid.toString() + ";name=" + "Traffic");
        this.localDevice.setDiscoverable(DiscoveryAgent.GIAC);
        for (int i = 0; i < 8; i++)
        {
          this.connections[i] = null;
          this.peerNames[i] = null;
          this.inputs[i] = null;
          this.outputs[i] = null;
        }
        // The server always takes slot 0 under its own name, so joining peers get slots 1 to 7.
        this.peerNames[0] = this.localName;
        this.connections[0] = null;
        this.localSlot = 0;
        // The thread starts only after connection is set, because run() exits at once while it is
        // null.
        this.thread = new Thread(this);
        this.thread.start();
        if ((this.heartbeat == null) || (!this.heartbeat.isAlive()))
          this.heartbeat = new Heartbeat(this.app, this);
        break;
      }
      return true;
    }
    catch (Exception e)
    {
      this.host.onGameEvent(14, 0, e, null);
      return false;
    }
  }

  public void stop()
  {
    // Sends the disconnect broadcast, then sends it again through setMode(2), and ends in mode 0,
    // which has no enter step.
    sendPacket(32, this.localSlot, 30, 0, null);
    setMode(2);
    setMode(0);
  }

  // Searches the next queued device for services, or moves on once the queue is empty.
  protected void advanceDiscovery()
  {
    if (!this.deviceQueue.empty())
    {
      try
      {
        RemoteDevice device = (RemoteDevice)this.deviceQueue.pop();
        // Asks for attributes 0, 1, 4 and 256 of services with the short Serial Port UUID 0x1101.
        // Only one search runs at a time: the next one starts from serviceSearchCompleted.
        this.serviceSearchId = this.discoveryAgent.searchServices(new int[] { 0, 1, 4, 256 }, new UUID[] { new UUID("1101", true) }, device, this);
        this.searchIds.addElement(new Integer(this.serviceSearchId));
      }
      catch (Exception e)
      {
        this.host.onGameEvent(14, 0, e, null);
      }
    }
    else
    {
      try
      {
        switch (this.app.flags)
        {
        // The queue ran out after the pre-known devices, so a general inquiry looks for new ones.
        case 65795:
          setMode(65796);
          break;
        case 65797:
          // The queue ran out after the inquiry results: discovery ends in mode 65539, set
          // directly and so without events 12 and 13. The host gets event 2 if any slot holds a
          // found record, else event 1.
          int found = 0;
          for (int i = 0; i < 8; i++)
            if (this.connections[i] != null)
            {
              found = 1;
              break;
            }
          this.app.flags = 65539;
          this.host.onGameEvent(found != 0 ? 2 : 1, 0, null, null);
          break;
        }
      }
      catch (Exception e)
      {
        this.host.onGameEvent(14, 0, e, null);
      }
    }
  }

  public void deviceDiscovered(RemoteDevice device, DeviceClass deviceClass)
  {
    try
    {
      // only phones are queued
      if (deviceClass.getMajorDeviceClass() == 0x200)
        this.deviceQueue.push(device);
    }
    catch (Exception e)
    {
    }
  }

  public void inquiryCompleted(int discType)
  {
    // A cancelled inquiry, as when setMode leaves 65796, is ignored. Otherwise app.flags becomes
    // 65539 first, so setMode's leave step finds no inquiry mode and skips cancelInquiry before
    // the queued devices are searched in mode 65797.
    if (discType != INQUIRY_TERMINATED)
    {
      this.app.flags = 65539;
      setMode(65797);
    }
  }

  public void servicesDiscovered(int transId, ServiceRecord[] records)
  {
    try
    {
      // Only the first record named "Traffic" that has a class id list is used, and the method
      // returns after it even when no slot is free. A record with no name gets "<no name>" and is
      // skipped.
      for (int i = 0; i < records.length; i++)
      {
        // 256 = service name, 1 = service class id list
        DataElement nameElement = records[i].getAttributeValue(256);
        String name = nameElement == null ? "<no name>" : (String)nameElement.getValue();
        DataElement classElement = records[i].getAttributeValue(1);
        Enumeration classIds = classElement == null ? null : (Enumeration)classElement.getValue();
        if ((name == null) || (classIds == null) || (!name.equals("Traffic")))
          continue;
        // The record takes the first free slot counting from 0; nothing is opened yet, since
        // attachConnection opens a connection when passed such a record.
        int slot = -1;
        for (int j = 0; j < 8; j++)
          if (this.connections[j] == null)
          {
            slot = j;
            break;
          }
        if (slot != -1)
        {
          this.connections[slot] = records[i];
          String friendlyName;
          try
          {
            friendlyName = records[i].getHostDevice().getFriendlyName(true);
          }
          catch (Exception e)
          {
            friendlyName = "<unknown>";
          }
          this.host.onGameEvent(3, slot, records[i], friendlyName);
        }
        return;
      }
    }
    catch (Exception e)
    {
    }
  }

  public void serviceSearchCompleted(int transId, int respCode)
  {
    // Runs whatever the response code is, so each finished search either starts the next one or
    // ends discovery.
    advanceDiscovery();
  }

  /**
   * As server, the peer takes the first free slot from 1 to 7 and is sent its slot and the player
   * list. As client, all slots are cleared, the mode becomes 65541 and the server takes slot 0.
   * Both sides then send their clock. On failure the target is closed, event 14 is reported and
   * false is returned.
   */
  public boolean attachConnection(Object target, boolean asClient)
  {
    DataInputStream input = null;
    DataOutputStream output = null;
    byte slot = -1;
    try
    {
      if (!asClient)
      {
        for (byte i = 1; i < 8; i++)
          if (this.connections[i] == null)
          {
            slot = i;
            break;
          }
        if (slot == -1)
        {
          ((Connection)target).close();
          return false;
        }
      }
      else
      {
        slot = 0;
        for (byte i = 0; i < 8; i++)
        {
          this.connections[i] = null;
          this.inputs[i] = null;
          this.outputs[i] = null;
        }
        setMode(65541);
      }
      if ((target instanceof ServiceRecord))
        target = Connector.open(((ServiceRecord)target).getConnectionURL(ServiceRecord.NOAUTHENTICATE_NOENCRYPT, false));
      if ((target instanceof StreamConnection))
      {
        StreamConnection stream = (StreamConnection)target;
        // Only stream connections get data streams; for an L2CAP connection they stay null, and
        // sendPacket and receiveAll use the connection itself.
        input = stream.openDataInputStream();
        output = stream.openDataOutputStream();
      }
      if (slot == -1)
        return false;
      this.inputs[slot] = input;
      this.outputs[slot] = output;
      this.connections[slot] = target;
      byte[] nameBytes = null;
      if (!asClient)
      {
        // tell the new peer its slot, then announce every known player to it
        byte[] slotPacket = new byte[1 + 4];
        // The type 21 payload is one byte, the slot number, at offset 4 right after the header.
        slotPacket[4] = slot;
        sendPacket(slot, this.localSlot, 21, 1, slotPacket);
        for (byte i = 0; i < 8; i++)
          if (this.peerNames[i] != null)
          {
            try
            {
              ByteArrayOutputStream buffer = new ByteArrayOutputStream();
              DataOutputStream out = new DataOutputStream(buffer);
              out.writeUTF(this.peerNames[i]);
              nameBytes = buffer.toByteArray();
              out.close();
            }
            catch (Exception e)
            {
            }
            // Type 23 payload: a slot byte, a 4-byte id, a 4-byte little-endian UTF length, then
            // the writeUTF bytes. For "Traffic", writeUTF gives 9 bytes, so the length is 18 and
            // the array is 22 bytes.
            int length = 5 + 4 + nameBytes.length;
            byte[] packet = new byte[length + 4];
            packet[4] = i;
            System.arraycopy(this.peerIds[i], 0, packet, 5, 4);
            packet[9] = ((byte)(nameBytes.length & 0xFF));
            packet[10] = ((byte)(nameBytes.length >>> 8 & 0xFF));
            packet[11] = ((byte)(nameBytes.length >>> 16 & 0xFF));
            packet[12] = ((byte)(nameBytes.length >>> 24 & 0xFF));
            System.arraycopy(nameBytes, 0, packet, 13, nameBytes.length);
            sendPacket(slot, this.localSlot, 23, length, packet);
          }
      }
      // send the local time, little-endian
      long now = System.currentTimeMillis();
      byte[] timePacket = new byte[8 + 4];
      timePacket[4] = ((byte)(now & 0xFF));
      timePacket[5] = ((byte)(now >>> 8 & 0xFF));
      timePacket[6] = ((byte)(now >>> 16 & 0xFF));
      timePacket[7] = ((byte)(now >>> 24 & 0xFF));
      timePacket[8] = ((byte)(now >>> 32 & 0xFF));
      timePacket[9] = ((byte)(now >>> 40 & 0xFF));
      timePacket[10] = ((byte)(now >>> 48 & 0xFF));
      timePacket[11] = ((byte)(now >>> 56 & 0xFF));
      // The type 10 payload is the 8 bytes of currentTimeMillis, least significant first.
      sendPacket(slot, this.localSlot, 10, 8, timePacket);
      // A new Heartbeat is made whenever the current one is missing or no longer alive.
      if ((this.heartbeat == null) || (!this.heartbeat.isAlive()))
        this.heartbeat = new Heartbeat(this.app, this);
      return true;
    }
    catch (Exception e)
    {
      try
      {
        if ((target instanceof Connection))
          ((Connection)target).close();
      }
      catch (Exception closing)
      {
      }
      this.host.onGameEvent(14, 0, e, null);
      return false;
    }
  }

  // Reads all pending packets from every open connection.
  public void receiveAll()
  {
    // Starts at 8 and is decremented before use, so slots 7 down to 0 are polled.
    byte slot = 8;
    while (true)
    {
      slot--;
      if (slot < 0)
        return;
      if (this.connections[slot] != null)
      {
        DataInputStream input = this.inputs[slot];
        try
        {
          while (true)
          {
            // L2CAP packets land in a fixed 450-byte buffer with their header included. A slot
            // holding only a discovery ServiceRecord matches neither branch, so the zeroed buffer
            // reads as type 0 and ends the loop.
            byte[] packet = new byte[450];
            if ((this.connections[slot] instanceof L2CAPConnection))
            {
              L2CAPConnection l2cap = (L2CAPConnection)this.connections[slot];
              if (!l2cap.ready())
                break;
              l2cap.receive(packet);
            }
            if ((this.connections[slot] instanceof StreamConnection))
            {
              if (input.available() == 0)
                break;
              // On streams the type and length are two big-endian shorts followed by the payload.
              // They are rewritten below as the little-endian in-memory header, so both transports
              // hand the same layout to handlePacket.
              short rawType = input.readShort();
              short rawLength = input.readShort();
              // A negative length, meaning a short of 0x8000 or more, is treated as a broken
              // stream.
              if (rawLength < 0)
                throw new IOException();
              packet = new byte[4 + rawLength];
              input.readFully(packet, 4, rawLength);
              packet[0] = (byte)(rawType & 0xFF);
              packet[1] = (byte)(rawType >>> 8 & 0xFF);
              packet[2] = (byte)(rawLength & 0xFF);
              packet[3] = (byte)(rawLength >>> 8 & 0xFF);
            }
            // header: type and payload length, both little-endian shorts
            short type = (short)((packet[0] + 256) % 256 | (packet[1] + 256) % 256 << 8);
            short length = (short)((packet[2] + 256) % 256 | (packet[3] + 256) % 256 << 8);
            // Type 0 means no real packet, so reading this slot stops.
            if (type == 0)
              break;
            handlePacket(type, slot, length, packet);
          }
        }
        catch (IOException e)
        {
          // An I/O failure disconnects the slot, because sending type 30 to it closes and clears
          // it.
          sendPacket(slot, this.localSlot, 30, 0, null);
        }
        catch (Exception e)
        {
        }
      }
    }
  }

  public void handlePacket(short type, byte slot, short length, byte[] packet)
  {
    // Types of 256 and above are game messages passed to the host unchanged; smaller types are
    // link control, and unknown ones are dropped.
    if (type >= 256)
    {
      this.host.onNetMessage(type, slot, length, packet);
      return;
    }
    switch (type)
    {
    case 20:
    {
      try
      {
        // On the server, a client's type 20 carries its name for the slot it arrived on. The name
        // is stored and then rebroadcast as type 23.
        int size = (packet[5] + 256) % 256 | (packet[6] + 256) % 256 << 8 | (packet[7] + 256) % 256 << 16 | (packet[8] + 256) % 256 << 24;
        ByteArrayInputStream buffer = new ByteArrayInputStream(packet, 9, size);
        DataInputStream in = new DataInputStream(buffer);
        this.peerNames[slot] = in.readUTF();
        in.close();
      }
      catch (Exception e)
      {
      }
      this.host.onGameEvent(10, slot, null, this.peerNames[slot]);
      byte[] nameBytes = null;
      try
      {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(buffer);
        out.writeUTF(this.peerNames[slot]);
        nameBytes = buffer.toByteArray();
        out.close();
      }
      catch (Exception e)
      {
      }
      int size = 5 + 4 + nameBytes.length;
      byte[] reply = new byte[size + 4];
      reply[4] = slot;
      System.arraycopy(this.peerIds[slot], 0, reply, 5, 4);
      reply[9] = ((byte)(nameBytes.length & 0xFF));
      reply[10] = ((byte)(nameBytes.length >>> 8 & 0xFF));
      reply[11] = ((byte)(nameBytes.length >>> 16 & 0xFF));
      reply[12] = ((byte)(nameBytes.length >>> 24 & 0xFF));
      System.arraycopy(nameBytes, 0, reply, 13, nameBytes.length);
      // Target 64 broadcasts without skipping any slot, so the sender and the local slot also
      // receive the entry.
      sendPacket(64, this.localSlot, 23, size, reply);
      break;
    }
    case 21:
    {
      if ((packet.length < 5) || (packet[4] < 0) || (packet[4] >= 8))
        break;
      // On the client, the slot sent by the server becomes localSlot, and a type 20 reply carries
      // the local name to slot 0.
      this.localSlot = packet[4];
      byte[] nameBytes = null;
      try
      {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(buffer);
        out.writeUTF(this.localName);
        nameBytes = buffer.toByteArray();
        out.close();
      }
      catch (Exception e)
      {
      }
      // Type 20 payload: a slot byte, a 4-byte little-endian UTF length, then the UTF bytes, so
      // the payload length is n + 5.
      byte[] reply = new byte[nameBytes.length + 5 + 4];
      reply[4] = ((byte)this.localSlot);
      reply[5] = ((byte)(nameBytes.length & 0xFF));
      reply[6] = ((byte)(nameBytes.length >>> 8 & 0xFF));
      reply[7] = ((byte)(nameBytes.length >>> 16 & 0xFF));
      reply[8] = ((byte)(nameBytes.length >>> 24 & 0xFF));
      System.arraycopy(nameBytes, 0, reply, 9, nameBytes.length);
      sendPacket(0, this.localSlot, 20, nameBytes.length + 5, reply);
      this.host.flags = 65536;
      this.host.onGameEvent(11, 0, null, null);
      break;
    }
    case 22:
      this.host.onGameEvent(6, 0, null, null);
      break;
    case 23:
    {
      if (packet.length < 13)
        break;
      byte peer = packet[4];
      if ((peer < 0) || (peer >= 8))
        break;
      // Bytes 5 to 8 hold the peer id and bytes 9 to 12 the UTF length; short packets and slot
      // bytes outside 0 to 7 are ignored.
      System.arraycopy(packet, 5, this.peerIds[peer], 0, 4);
      try
      {
        int size = (packet[9] + 256) % 256 | (packet[10] + 256) % 256 << 8 | (packet[11] + 256) % 256 << 16 | (packet[12] + 256) % 256 << 24;
        ByteArrayInputStream buffer = new ByteArrayInputStream(packet, 13, size);
        DataInputStream in = new DataInputStream(buffer);
        this.peerNames[peer] = in.readUTF();
        in.close();
      }
      catch (Exception e)
      {
      }
      this.host.onGameEvent(8, peer, null, this.peerNames[peer]);
      break;
    }
    case 24:
    {
      if (packet.length < 5)
        break;
      short peer = packet[4];
      if ((peer < 0) || (peer >= 8))
        break;
      // The name is kept before the slot is cleared, so event 9 still reports who left.
      String name = this.peerNames[peer];
      this.peerNames[peer] = null;
      this.host.onGameEvent(9, peer, null, name);
      break;
    }
    case 30:
      // A peer's type 30 is answered with type 30 back to it, which also closes and clears that
      // slot.
      sendPacket(slot, this.localSlot, 30, 0, null);
      break;
    case 40:
    {
      // forwarded packet: unwrap and pass it on
      if (packet.length < 10)
        break;
      // Bytes 4 and 5 hold the destination and the original sender, and the inner header starts at
      // 6. Shifting left by 6 moves it back to 0 for resending with the original sender. For
      // example, slot 3 sending to 0x1005 arrives here as destination 5, sender 3.
      byte destination = packet[4];
      byte sender = packet[5];
      short innerType = (short)((packet[6] + 256) % 256 | (packet[7] + 256) % 256 << 8);
      short innerLength = (short)((packet[8] + 256) % 256 | (packet[9] + 256) % 256 << 8);
      System.arraycopy(packet, 6, packet, 0, packet.length - 6);
      sendPacket(destination, sender, innerType, innerLength, packet);
      break;
    }
    default:
      break;
    }
  }

  /**
   * Writes type and length into bytes 0 to 3, using a 4-byte array when packet is null, then
   * routes the packet. Bit 0x1000 wraps it for slot 0 to forward, any of bits 0xF0 fans it out,
   * the local slot goes to handlePacket, and any other slot gets it on its connection. Type 30
   * then releases the slot.
   */
  public void sendPacket(int target, int sender, int type, int length, byte[] packet)
  {
    try
    {
      if (packet == null)
        packet = new byte[4];
      packet[0] = ((byte)(type & 0xFF));
      packet[1] = ((byte)(type >>> 8 & 0xFF));
      packet[2] = ((byte)(length & 0xFF));
      packet[3] = ((byte)(length >>> 8 & 0xFF));
      // wrap the packet for forwarding through slot 0
      if ((target & 0x1000) != 0)
      {
        // The outer payload is the destination and sender bytes plus the whole inner packet, so
        // its length is the inner length + 6; target & 0xFF drops the 0x1000 bit.
        byte[] wrapped = new byte[6 + packet.length + 4];
        System.arraycopy(packet, 0, wrapped, 6, packet.length);
        packet = wrapped;
        type = 40;
        length += 6;
        packet[0] = 40;
        packet[1] = 0;
        packet[2] = ((byte)(length & 0xFF));
        packet[3] = ((byte)(length >>> 8 & 0xFF));
        packet[4] = ((byte)(target & 0xFF));
        packet[5] = ((byte)this.localSlot);
        target = 0;
      }
      if ((target & 0xF0) != 0)
      {
        // broadcast; 32 skips the sender
        int i = 8;
        while (--i >= 0)
        {
          // Empty slots are skipped except the local one, which is delivered through handlePacket;
          // every slot gets the same array with its header already set.
          if (((target == 32) && (i == sender)) || ((this.connections[i] == null) && (i != this.localSlot)))
            continue;
          sendPacket(i, this.localSlot, type, length, packet);
        }
      }
      else if (target == this.localSlot)
      {
        handlePacket((short)type, (byte)this.localSlot, (short)length, packet);
      }
      else if (this.connections[target] != null)
      {
        if ((this.connections[target] instanceof L2CAPConnection))
          ((L2CAPConnection)this.connections[target]).send(packet);
        if ((this.connections[target] instanceof StreamConnection))
        {
          DataOutputStream out = this.outputs[target];
          out.writeShort((short)type);
          out.writeShort((short)length);
          if (length > 0)
            out.write(packet, 4, length);
          out.flush();
        }
      }
    }
    catch (Exception e)
    {
      // A failed send triggers a type 30 to the same target, which closes it; a type 30 that fails
      // does not recurse again.
      if (type != 30)
        sendPacket(target, this.localSlot, 30, 0, null);
    }
    try
    {
      switch (type)
      {
      case 30:
        // disconnect: release the slot
        if ((target >= 0) && (target < 8))
        {
          try
          {
            if (this.inputs[target] != null)
            {
              this.inputs[target].close();
              this.inputs[target] = null;
            }
            if (this.outputs[target] != null)
            {
              this.outputs[target].close();
              this.outputs[target] = null;
            }
            if (this.connections[target] != null)
              ((Connection)this.connections[target]).close();
          }
          catch (Exception e)
          {
          }
          this.connections[target] = null;
          this.peerNames[target] = null;
          // While serving, app.flags has bit 0x100000 (1048833 is 0x100101), so the other players
          // get a type 24 naming the freed slot. Otherwise, when bit 0x10000 is set as in mode
          // 65541 (0x10005), the host gets event 5.
          if ((this.app.flags & 0x100000) != 0)
          {
            byte[] leavePacket = new byte[5];
            leavePacket[4] = (byte)target;
            sendPacket(64, this.localSlot, 24, 1, leavePacket);
            break;
          }
          if ((this.app.flags & 0x10000) != 0)
            this.host.onGameEvent(5, 0, null, this.peerNames[0]);
        }
        break;
      default:
        break;
      }
    }
    catch (Exception e)
    {
    }
  }
}
