/*
 * Wraps the Java SHA1withRSA signature for the jsch SignatureRSA interface. init must run first,
 * then either setPrvKey, update and sign, or setPubKey, update and verify. Keys arrive as raw
 * exponent and modulus bytes.
 */
package com.jcraft.jsch.jce;

import java.math.BigInteger;
import java.security.spec.RSAPrivateKeySpec;
import java.security.spec.RSAPublicKeySpec;

public class SignatureRSA implements com.jcraft.jsch.SignatureRSA{
  java.security.Signature signature;
  java.security.KeyFactory keyFactory;

  public void init() throws Exception {
    signature=java.security.Signature.getInstance("SHA1withRSA");
    keyFactory=java.security.KeyFactory.getInstance("RSA");
  }

  public void setPrvKey(byte[] d, byte[] n) throws Exception{
    // BigInteger reads the bytes as big-endian two's complement, so a value with its top bit set
    // needs a leading zero byte to stay positive.
    RSAPrivateKeySpec rsaPrivKeySpec = new RSAPrivateKeySpec(new BigInteger(n),
                                                             new BigInteger(d));
    java.security.PrivateKey privKey = keyFactory.generatePrivate(rsaPrivKeySpec);
    signature.initSign(privKey);
  }

  public void setPubKey(byte[] e, byte[] n) throws Exception{
    RSAPublicKeySpec rsaPubKeySpec = new RSAPublicKeySpec(new BigInteger(n),
                                                          new BigInteger(e));
    java.security.PublicKey pubKey = keyFactory.generatePublic(rsaPubKeySpec);
    signature.initVerify(pubKey);
  }

  public byte[] sign() throws Exception{
    return signature.sign();
  }

  public void update(byte[] H) throws Exception{
    signature.update(H);
  };

  public boolean verify(byte[] sig) throws Exception{
    int i=0;
    int j=0;
    // Example: 00 00 00 07, seven name bytes, then 00 00 01 00 and 256 bytes gives j=7, i=11, then
    // j=256, i=15. The first bounds check keeps room for the second length field.
    if(sig.length>=4 && sig[0]==0 && sig[1]==0 && sig[2]==0){
      // skip the length-prefixed algorithm name, then extract the length-prefixed signature blob
      j=((sig[i++]<<24)&0xff000000)|((sig[i++]<<16)&0x00ff0000)|
        ((sig[i++]<<8)&0x0000ff00)|((sig[i++])&0x000000ff);
      if(j<0 || j>sig.length-i-4){
        return false;
      }
      i+=j;
      j=((sig[i++]<<24)&0xff000000)|((sig[i++]<<16)&0x00ff0000)|
        ((sig[i++]<<8)&0x0000ff00)|((sig[i++])&0x000000ff);
      if(j<0 || j>sig.length-i){
        return false;
      }
      byte[] foo=new byte[j];
      System.arraycopy(sig, i, foo, 0, j);
      sig=foo;
    }
    return signature.verify(sig);
  }
}
