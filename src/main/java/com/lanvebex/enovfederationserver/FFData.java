/*
 * Holds a byte array inside an FFData XML element as a single Base64 text child, and records the
 * encoding in an ENC attribute. setData replaces that text and sets ENC, while getData reads it
 * back, decoding Base64 whenever ENC is present. getSize estimates the byte count from the text
 * length. The static hex helpers convert between bytes and two-digit uppercase hex text. main
 * round-trips sample or file data through Base64 and through the element and reports any byte that
 * differs.
 */
package com.lanvebex.enovfederationserver;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;

import org.apache.xerces.utils.Base64;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.Text;

public class FFData extends FFBase {

  protected final static String  TAG = "FFData";
  public    final static String  HEX = "Hex";
  public    final static String  B64 = "Base64";

  /**
  * FFData()
  */
  public FFData() {
    this((byte[])null);
  }

  /**
  * FFData(byte[] data)
  */
  public FFData(byte[] data) {
    // Starts its own document with FFData as root before storing the bytes, whereas the Element
    // constructors wrap an existing element.
    doc = newDocument();
    inst = doc.createElement(TAG);
    doc.appendChild(inst);

    setData(data);
  }

  /**
  * FFData(root)
  */
  protected FFData(Element root) {
    super(root);
  }

  /**
  * FFData(root, copy)
  */
  protected FFData(Element root, boolean copy) {
    super(root, copy);
  }

  /**
   * Always true for this class.
   */
  public boolean isBinary() {
    return true;
  }

  public int getSize() {
    int size = -1;
    Node node = inst.getFirstChild();
    if (node != null && node.getNodeType() == Node.TEXT_NODE) {
      Text text = (Text)node;
      // Estimates the decoded length from the Base64 text: 8 characters give 6 bytes. '=' padding
      // is not subtracted, so 4 characters ending in "==" report 3 bytes although they carry 1.
      // Returns -1 when the element has no text child.
      size = 3 * text.getLength() / 4;
    }
    return size;
  }

  public byte[] getData() {
    byte[] res = null;

    Node node = inst.getFirstChild();
    if (node == null) {
      return null;
    }

    // With no ENC attribute, the text is returned as raw bytes in the platform default charset.
    // Any ENC value, including Hex, is Base64-decoded. Returns null when the element has no child.
    if (getEncoding() == null) {
      res = node.getNodeValue().getBytes();
    } else {
      res = Base64.decode(node.getNodeValue().getBytes());
    }
    return res;
  }

  public void setData(byte[] data) {
    // clearData drops only the first child, which is the single text node setData writes. ENC is
    // set to Base64 even when data is null, leaving an empty element whose getData returns null.
    clearData();
    if (data != null) {
      Text text = doc.createTextNode(new String(Base64.encode(data)));
      inst.appendChild(text);
    }
    setEncoding(FFData.B64);
  }

  private void clearData() {
    Node node = inst.getFirstChild();
    if (node != null) {
      inst.removeChild(node);
    }
  }

  protected void setEncoding(String enc) {
    inst.setAttribute("ENC", enc);
  }

  protected String getEncoding() {
    if (inst.hasAttribute("ENC")) {
      return inst.getAttribute("ENC");
    } else {
      return null;
    }
  }

  /**
  * Hex encoding/decoding
  */
  static byte[] hex = {(byte)'0', (byte)'1', (byte)'2', (byte)'3', (byte)'4',
                       (byte)'5', (byte)'6', (byte)'7', (byte)'8', (byte)'9',
                       (byte)'A', (byte)'B', (byte)'C', (byte)'D', (byte)'E',
                       (byte)'F'
                      };
  /**
   * Writes each byte as two uppercase hex digits, high nibble first, giving exactly twice
   * data.length characters. The & 0x0F masks drop the sign extension of negative bytes, so
   * (byte)0xFF becomes "FF". If the ISO-8859-1 ("8859_1") charset were unavailable, the exception
   * message would be returned instead.
   */
  private static String hexEncode(byte data[]) {
    String     enc = null;
    byte[]     val = new byte[2*data.length];
    int        pos = 0;
    for (int i=0; i < data.length; i++) {
      int b0 = ((data[i] >>> 4) & 0x0F);
      int b1 = (data[i] & 0x0F);
      val[pos++] = hex[b0];
      val[pos++] = hex[b1];
    }

    try {
      enc = new String(val, "8859_1");
    } catch(UnsupportedEncodingException e) {
      e.printStackTrace();
      enc = e.getMessage();
    }
    return enc;
  }

  private static String hexDecode(String value) {
    int len = (value == null) ? 0 : value.length();
    // Input is read in pairs, and null or empty input gives an empty result. An odd-length string
    // runs charAt past the end and throws StringIndexOutOfBoundsException.
    byte[] data = new byte[len / 2];
    int index = 0;
    int pos = 0;
    while (pos < len) {
      int b0 = value.charAt(pos++);
      // Characters below ':' are taken as '0'-'9'; all others have '7' (0x37) subtracted, so 'A'
      // (0x41) maps to 10 and only uppercase A-F work as hex digits. For example, "3A" gives 3<<4
      // | 10 = 0x3A.
      b0 = ((b0 < (int)':') ? (b0 - (int)'0') : (b0 - (int)'7'));
      int b1 = value.charAt(pos++);
      b1 = ((b1 < (int)':') ? (b1 - (int)'0') : (b1 - (int)'7'));
      data[index++] = (byte)((b0 << 4) | b1);
    }
    // The decoded bytes are turned back into a String using the platform default charset.
    return new String(data);
  }

  /**
  * Test implementation
  */

  public static void main(String[] args) {
    // Default test data holds every byte value from 0 to 255 once.
    byte[]   test = new byte[256];

    for (int i=0; i<test.length; i++) {
      test[i] = (byte)i;
    }

    byte[]         testData;
    String         testValue;
    byte[]         outData;
    File              decFile = null;
    File              encFile = null;
    FileOutputStream  outFileDec = null;
    FileOutputStream  outFileEnc = null;

    boolean    identical = true;

    // With no arguments, the built-in table is used. Otherwise args[0] names an input file and
    // args[1] a base path for the .dec and .enc outputs; if that I/O fails, the text of args[0]
    // itself becomes the data.
    if (args.length == 0) {
      testData = test;
      testValue = new String(test);
    } else {
      try {
        File inFile = new File(args[0]);
        if (args.length > 1) {
          decFile = new File(args[1]+".dec");
          encFile = new File(args[1]+".enc");
          outFileDec = new FileOutputStream(decFile);
          outFileEnc = new FileOutputStream(encFile);
        }
        if (inFile.exists() && inFile.isFile()) {
          FileInputStream          inStream = new FileInputStream(inFile);
          ByteArrayOutputStream buffer = new ByteArrayOutputStream();
          byte[]               bytes = new byte[1024];
          int                  len;
          // read returns -1 at end of file, so this loop copies the whole file in 1024-byte
          // chunks.
          while ((len = inStream.read(bytes)) >= 0) {
            buffer.write(bytes, 0, len);
          }
          testData = buffer.toByteArray();
          testValue = buffer.toString();
          inStream.close();
          buffer.close();
        } else {
          testData = test;
          testValue = new String(test);
        }
      } catch (IOException e) {
        testData = args[0].getBytes();
        testValue = args[0];
      }
    }
    System.out.println("Test data: (len = "+testData.length+" bytes)");
    System.out.print(testValue.length() > 256 ? testValue.substring(0, 256) : testValue);
    System.out.println(testValue.length() > 256 ? "\n...\n" : "\n");

    // Raw encoding
    byte[]   testBase64 = Base64.encode(testData);
    System.out.println("Encoded: (len = "+testBase64.length+" bytes)");
    if (outFileEnc != null) {
      try {
        outFileEnc.write(testBase64);
        outFileEnc.close();
        System.out.println("\t=> stream written to file: "+encFile.getPath());
      } catch(IOException e) {
        System.err.println("\t=> unable to write to file: "+encFile.getPath());
      }
    }
    // 344 characters is the Base64 length of 256 bytes (86 groups of 3 bytes, 4 characters each),
    // matching the 256-character preview of the raw data.
    System.out.print(new String(testBase64, 0, testBase64.length > 344 ? 344 : testBase64.length));
    System.out.println(testBase64.length > 344 ? "\n...\n" : "\n");

    // XML Encoding
    FFData data = new FFData(testData);
    System.out.println("XML struct: (len = " + data.toText().length() + " bytes)");
    System.out.println(data.toText());

    System.out.println();
    outData  = Base64.decode(testBase64);
    System.out.println("Decoded: (len = "+outData.length+" bytes)");
    if (outFileDec != null) {
      try {
        outFileDec.write(outData);
        outFileDec.close();
        System.out.println("\t=> stream written to file: "+decFile.getPath());
      } catch(IOException e) {
        System.err.println("\t=> unable to write to file: "+decFile.getPath());
      }
    }
    System.out.print(new String(outData, 0, outData.length > 256 ? 256 : outData.length));
    System.out.println(outData.length > 256 ? "\n...\n" : "\n");

    // The first check compares the decoded bytes with the original as strings in the default
    // charset.
    identical = new String(outData).equals(testValue);
    System.out.println("String values:\t" + (identical ? "OK." : "KO!"));
    System.out.println();

    // The second check reads the bytes back through the XML element, which exercises setData and
    // getData.
    outData = data.getData();
    byte[] clipData = new byte[1];

    System.out.println("Out data: (len = "+outData.length+" bytes)");
    for (int i = 0; i < outData.length; i++) {
      clipData[0] = testData[i];
      String str0 = "'" + new String(clipData) + "' " + (((int) testData[i]) & 0x00FF);
      String verdict = "==";
      if (outData[i] != testData[i]) {
        identical = false;
        verdict = "!=";
      }
      clipData[0] = outData[i];
      String str1 = (((int) outData[i]) & 0x00FF) + " '" + new String(clipData) + "'";
      // identical turns false on the first mismatch, so this prints every mismatching byte pair
      // and nothing for equal ones.
      if ((i < 256 || (!identical)) && verdict.equals("!=")) {
        System.out.println(str0 + " " + verdict + " " + str1);
      }
    }
    System.out.println();
    System.out.println("Byte arrays:\t" + (identical ? "OK." : "KO!"));
  }

}
