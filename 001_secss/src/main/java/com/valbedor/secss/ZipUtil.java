/*
 * Compresses and decompresses data with java.util.zip in zlib format, since the nowrap flag is
 * false throughout. It works either on whole byte arrays held in memory or by copying an
 * InputStream into an OutputStream through a 4096-byte buffer. The two-argument stream methods
 * create their own Deflater or Inflater and end it afterwards, while the three-argument ones use
 * the caller's instance and leave ending it to the caller.
 */
package com.valbedor.secss;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.Inflater;
import java.util.zip.InflaterOutputStream;

public class ZipUtil {
	
	private static final int BUFFER_SIZE = 4096;
	
	/** 
     * deflate压缩数据 
     * @param inputByte 原始数据
     * @return 压缩后的数据
     */
	public static byte[] deflater(byte[] inputByte){
		int compressedDataLength = 0;
		Deflater compresser = new Deflater();
		compresser.setInput(inputByte);
		// finish() marks the input complete, so deflate keeps producing output until finished()
		// turns true; without it, the loop below would not end.
		compresser.finish();
		ByteArrayOutputStream bos = null;
		
		try{
			bos = new ByteArrayOutputStream();
			byte[] result = new byte[BUFFER_SIZE];
	        // Each pass drains up to 4096 compressed bytes, so a large input simply takes more
	        // passes.
	        while (!compresser.finished()) {
	        	compressedDataLength = compresser.deflate(result);
	            bos.write(result, 0, compressedDataLength);
	        }
		}finally{
			try{
				if(bos!=null){
					bos.close();
				}
			}catch(IOException e){
				
			}
		}
		compresser.end();
		// Closing a ByteArrayOutputStream has no effect, so its contents can still be read here.
		return bos.toByteArray();
	}
	
	/** 
     * deflate解压缩数据 
     */ 
	public static byte[] inflater(byte[] inputByte) 
	{
	    int decompressedDataLength = 0;
	    Inflater decompresser = new Inflater();
	    decompresser.setInput(inputByte);
	    ByteArrayOutputStream bos = null;
		
		try{
			bos = new ByteArrayOutputStream(inputByte.length);
			byte[] result = new byte[BUFFER_SIZE];
	        while (!decompresser.finished()) {
	        	decompressedDataLength = decompresser.inflate(result);
	        	// 输入不完整时无法继续解压，避免死循环
	        	if (decompressedDataLength == 0 && (decompresser.needsInput() || decompresser.needsDictionary())) {
	        		break;
	        	}
	        	bos.write(result, 0, decompressedDataLength);
	        }
		}catch(DataFormatException e){
			// Corrupt compressed input is rethrown unchecked, so callers need not declare
			// DataFormatException.
			throw new RuntimeException(e);
		}finally{
			decompresser.end();
			if(bos!=null){
				try{
					bos.close();
				}catch(IOException e){
	
				}
			}
		}    
	    return bos.toByteArray();
	}
	
	 /** 
     * 压缩流 
     * @param is   输入流 
     * @param os   输出流 
     */ 
    public static void deflater(InputStream is , OutputStream os){
        Deflater deflate = new Deflater(Deflater.DEFAULT_COMPRESSION, false);
        try{
            deflater(is,os,deflate);
        }finally{
            deflate.end();
        }
    }
    
    public static void deflater(InputStream is , OutputStream os ,Deflater deflater){
        DeflaterOutputStream dos = null;
        try{
            dos = new DeflaterOutputStream(os,deflater);
            byte[] b = new byte[BUFFER_SIZE];
            int len = 0;
            while ((len = is.read(b)) != -1) {
                dos.write(b, 0, len);
            }
        }catch (IOException e){
            throw new RuntimeException("deflater error",e);
        }finally{
            if(dos!=null){
                try{
                    // finish() writes the remaining compressed bytes into os without closing it,
                    // so the caller still owns and closes both streams; a failure here is logged
                    // and not rethrown.
                    dos.finish();
                }catch (IOException e){
                    LogUtil.writeErrorLog("io close fail",e);
                }
            }
        }
    }
    /** 
     * 解压缩流 
     * @param is   输入流 
     * @param os   输出流 
     */ 
    public static void inflater(InputStream is , OutputStream os){
        Inflater inflate = new Inflater(false);
        try{
            inflater(is,os,inflate);
        }finally{
            inflate.end();
        }
    }
    public static void inflater(InputStream is , OutputStream os , Inflater inflater){
        InflaterOutputStream ios = null;
        try{
            ios = new InflaterOutputStream(os,inflater);
            byte[] b = new byte[BUFFER_SIZE];
            int len = 0;
            while ((len = is.read(b)) != -1) {
                ios.write(b, 0, len);
            }
        }catch (IOException e){
            throw new RuntimeException("inflater error",e);
        }finally{
            if(ios!=null){
                try{
                    // finish() writes any pending decompressed bytes and leaves os open; as with
                    // compression, a failure here is only logged.
                    ios.finish();
                }catch (IOException e){
                    LogUtil.writeErrorLog("io close fail",e);
                }
            }
        }
    }
}
