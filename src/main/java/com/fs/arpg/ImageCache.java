/*
 * Caches up to 300 images by id. loadIndex reads each id's name and optional patch path from
 * /images.dat, and getImage builds each image once, from the pack archive, from a separate .fs
 * resource, or by patching archive bytes with the path's resource, then keeps it until it is
 * released. addRef and releaseRef keep a count per id and drop the cached image when the count
 * reaches zero, and setAlpha replaces the cached entry with a translucent copy.
 */
package com.fs.arpg;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

public final class ImageCache
{
  /**
   * One slot per image id; null means not yet loaded or released.
   */
  public Image[] images = new Image[300];
  private String[] imageNames = new String[300];
  private String[] imagePaths = new String[300];
  /**
   * Unsigned counts 0..255 stored in bytes; adding one to 255 wraps to 0.
   */
  private byte[] refCounts = new byte[300];
  private PackArchive archive = new PackArchive("/image.idx", "/image.pkg");
  
  private static ImageCache instance;
  
  public static ImageCache getInstance()
  {
    if (instance == null)
    {
      instance = new ImageCache();
    }
    return instance;
  }
  
  private ImageCache()
  {
    loadIndex();
  }
  
  /**
   * Drops every cached image and count but keeps the index.
   */
  public final void resetImages()
  {
    images = new Image[imageNames.length];
    refCounts = new byte[300];
  }
  
  private void loadIndex()
  {
    try
    {
      DataInputStream localDataInputStream;
      
      short s1 = (localDataInputStream = GameUtils
        .openDataStream("/images.dat")).readShort();
      
      for (int i = 0; i < s1; ++i)
      {
        short s2 = localDataInputStream.readShort();
        imageNames[s2] = localDataInputStream.readUTF();
        String str;
        
        // An empty path means no patch; any other path gets a leading slash.
        if (((str = localDataInputStream.readUTF()) != null)
          && (str.length() == 0))
        {
          str = null;
        }
        
        if (str != null)
        {
          str = (new StringBuffer()).append("/").append(str).toString();
        }
        imagePaths[s2] = str;
      }
      localDataInputStream.close();
    }
    catch (Exception localException)
    {
      localException.printStackTrace();
    }
  }
  
  public final Image getImage(int paramInt)
  {
    Image localImage;
    
    if ((localImage = images[paramInt]) != null)
    {
      return localImage;
    }
    else
    {
      String str1 = imageNames[paramInt];
      String str2 = imagePaths[paramInt];
      InputStream localInputStream;
      
      try
      {
        if (str2 == null)
        {
          PackArchive archive = this.archive;
          
          String key = imageNames[paramInt];
          
          PackArchive localPackArchive = archive;
          Object objReference = key;
          
          // Names missing from the archive load from a file with the same base name and .fs, e.g.
          // "hero.png" becomes "/hero.fs"; the last four characters are cut, so names need at
          // least four characters.
          if (!archive.entries.containsKey(key))
          {
            localInputStream = new ByteArrayInputStream(
              GameUtils.loadBytes((new StringBuffer())
                .append("/")
                .append(
                  imageNames[paramInt].substring(0, imageNames[paramInt]
                    .length() - 4)).append(".fs").toString()));
          }
          else
          {
            localInputStream = this.archive.openStream(imageNames[paramInt]);
          }
          localImage = Image.createImage(localInputStream);
          localInputStream.close();
        }
        else
        {
          localImage = GameUtils.patchPngImage(this.archive
            .readBytes(str1), GameUtils.loadResourceBytes(str2));
        }
      }
      catch (Exception localException)
      {
      }
      // After a load error localImage is still null, so null is stored and the next call tries
      // again.
      images[paramInt] = localImage;
      return localImage;
    }
  }
  
  final void setAlpha(short s, int alpha)
  {
    Image img = getImage(s);
    int w = img.getWidth();
    int h = img.getHeight();
    int[] px = new int[w * h];
    img.getRGB(px, 0, w, 0, 0, w, h);
    
    for (int i = 0, n1 = px.length; i < n1; i++) {
      int p = px[i] & 0xFFFFFF;
      // Pure black and pure white pixels become fully transparent; all others keep their colour
      // with the given alpha, which must be 0..255 since it is shifted into the top byte.
      if (p == 0 || p == 0xFFFFFF) {
        px[i] = 0;
      } else {
        px[i] = (alpha << 24) | p;
      }
    }
    
    Image tinted = Image.createRGBImage(px, w, h, true);
    short key = s;
    Image value = tinted;
    ImageCache self = this;
    self.images[key] = value;
  }
  
  public final void addRef(int paramInt)
  {
    int i = refCounts[paramInt] & 0xFF;
    ++i;
    refCounts[paramInt] = ((byte)i);
  }
  
  public final void releaseRef(int paramInt)
  {
    int i = refCounts[paramInt] & 0xFF;
    
    // Releasing at a count of 0 stays at 0 and still drops the cached image.
    if (--i < 0)
    {
      i = 0;
    }
    refCounts[paramInt] = ((byte)i);
    
    if (i == 0)
    {
      int key = paramInt;
      ImageCache self = this;
      self.images[key] = null;
    }
  }
}
