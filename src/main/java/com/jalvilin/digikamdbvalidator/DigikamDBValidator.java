/*
 * Checks a read-only SQLite photo-catalog database for rows that reference missing parent rows,
 * and for album and image paths that are absent from the local file system. main finds the
 * database location through the desktop configuration file and opens it through the constructor.
 * It then runs each validate method in a fixed order and prints the sum of their returned counts.
 * The validate methods share a pattern: print a heading without a newline, run one or more
 * queries, print a newline before the first finding, and print OK only when nothing was reported.
 * validateAlbumRoots resolves each root to a path and caches it in albumRoots, which
 * validateAlbums and validateImages then read, so it has to run before them.
 */
package com.jalvilin.digikamdbvalidator;

import com.jalvilin.digikamdbvalidator.util.AlbumRoot;
import com.jalvilin.digikamdbvalidator.util.Tree;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URLDecoder;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collection;
import java.util.TreeMap;

import org.sqlite.SQLiteConfig;

/**
 * Holds one read-only connection and two caches that the validate methods fill and read, so the
 * order in which they are called matters.
 */
public class DigikamDBValidator {

	// SQL Queries
	private static final String		SQL_CHECK_ALBUM_ROOT		= "SELECT id, label, type, identifier, specificPath FROM AlbumRoots";
	
	/**
	 * Finds albums whose albumRoot matches no AlbumRoots row; the outer join leaves AlbumRoots.id
	 * NULL for those rows.
	 */
	private static final String		SQL_CHECK_ALBUMS1			= "SELECT Albums.id FROM Albums LEFT OUTER JOIN AlbumRoots ON Albums.albumRoot=AlbumRoots.id WHERE AlbumRoots.id IS NULL";
	/**
	 * Finds albums whose root does exist, with the root id needed to look up the cached root path;
	 * the IN subquery keeps just the rows the outer join matched.
	 */
	private static final String		SQL_CHECK_ALBUMS2			= "SELECT Albums.id , Albums.relativePath, AlbumRoots.id as rootid FROM Albums LEFT OUTER JOIN AlbumRoots ON Albums.albumRoot=AlbumRoots.id WHERE Albums.id IN (SELECT Albums.id FROM Albums LEFT OUTER JOIN AlbumRoots ON Albums.albumRoot=AlbumRoots.id WHERE AlbumRoots.id IS NOT NULL)";
	
	/**
	 * Each orphan check below outer-joins a child table to Images and keeps rows with a NULL
	 * Images.name, meaning no matching image; each returned row is one error.
	 */
	private static final String		SQL_CHECK_IMAGECOMMENTS		= "SELECT imageComments.id FROM imageComments LEFT OUTER JOIN Images ON Images.id=ImageComments.imageid WHERE Images.name IS NULL";
	private static final String		SQL_CHECK_IMAGECOPYRIGHT	= "SELECT imageCopyright.id FROM imageCopyright LEFT OUTER JOIN Images ON Images.id=ImageCopyright.imageid WHERE Images.name IS NULL";
	private static final String		SQL_CHECK_IMAGEHAARMATRIX	= "SELECT imageHaarMatrix.imageid FROM ImageHaarMatrix LEFT OUTER JOIN Images ON Images.id=ImageHaarMatrix.imageid WHERE Images.name IS NULL";
	private static final String		SQL_CHECK_IMAGEINFORMATION	= "SELECT ImageInformation.imageid FROM ImageInformation LEFT OUTER JOIN Images ON Images.id=ImageInformation.imageid WHERE Images.name IS NULL";
	/**
	 * Returns both row counts in one row; validateImageInformation treats any surplus of Images
	 * over ImageInformation as images lacking information.
	 */
	private static final String		SQL_CHECK_IMAGEINFORMATIONCOUNT	= "SELECT (SELECT COUNT(*) FROM ImageInformation) AS count1, (SELECT COUNT(*) FROM Images) AS count2";
	private static final String		SQL_CHECK_IMAGEMETADATA		= "SELECT ImageMetadata.imageid FROM ImageMetadata LEFT OUTER JOIN Images ON Images.id=ImageMetadata.imageid WHERE Images.name IS NULL";
	private static final String		SQL_CHECK_IMAGEPOSITIONS	= "SELECT ImagePositions.imageid FROM ImagePositions LEFT OUTER JOIN Images ON Images.id=ImagePositions.imageid WHERE Images.name IS NULL";
	/**
	 * ImageProperties and ImageTags are reported by SQLite rowid because no id column is selected.
	 */
	private static final String		SQL_CHECK_IMAGEPROPERTIES	= "SELECT ImageProperties.rowid FROM ImageProperties LEFT OUTER JOIN Images ON Images.id=ImageProperties.imageid WHERE Images.name IS NULL";
	private static final String		SQL_CHECK_IMAGETAGS1		= "SELECT ImageTags.rowid FROM ImageTags LEFT OUTER JOIN Images ON Images.id=ImageTags.imageid WHERE Images.name IS NULL";
	/**
	 * Same orphan test against Tags, for ImageTags whose tagid names no tag.
	 */
	private static final String		SQL_CHECK_IMAGETAGS2		= "SELECT ImageTags.rowid FROM ImageTags LEFT OUTER JOIN Tags ON Tags.id=ImageTags.tagid WHERE Tags.name IS NULL";
	
	/**
	 * Finds images that point at a missing album; rows with a NULL album or with status 3 are left
	 * out and never reported.
	 */
	private static final String		SQL_CHECK_IMAGES1			= "SELECT Images.id, Images.album FROM Images LEFT OUTER JOIN Albums ON Albums.id=Images.album WHERE Albums.id IS NULL AND Images.album IS NOT NULL AND Images.status!=3";
	/**
	 * The inner join of Images, Albums and AlbumRoots yields every image whose album and root both
	 * exist, with the parts needed to rebuild its file path.
	 */
	private static final String		SQL_CHECK_IMAGES2			= "SELECT Images.id, Images.name, Albums.relativePath, AlbumRoots.id as rootid FROM Images, Albums, AlbumRoots WHERE Albums.id=Images.album AND AlbumRoots.id=Albums.albumRoot AND Images.id IN (SELECT Images.id FROM Images LEFT OUTER JOIN Albums ON Albums.id=Images.album WHERE Albums.id IS NOT NULL)";
	/**
	 * Bound three times with the same image id, it finds the albums of other images that share its
	 * name and modification date, excluding the image's own album.
	 */
	private static final String		SQL_CHECK_IMAGES3			= "SELECT album FROM Images WHERE name IN (SELECT name FROM Images WHERE id=?) AND modificationDate IN (SELECT modificationDate FROM Images WHERE id=?) AND album NOT IN (SELECT album FROM Images WHERE id=?)";
	
	/**
	 * Finds tags whose nonzero pid names no tag; pid 0 marks a top-level tag and is exempt.
	 */
	private static final String		SQL_CHECK_TAGS				= "SELECT T1.id FROM Tags AS T1 LEFT OUTER JOIN Tags As T2 ON T2.id=T1.pid WHERE T1.pid != 0 AND T2.id IS NULL";
	/**
	 * Direct children of one parent; addTags runs this recursively, starting at 0.
	 */
	private static final String		SQL_LIST_TAGS				= "SELECT id FROM Tags WHERE pid=?";
	
	/**
	 * For a tag and one of its ancestors, exactly one TagsTree row is expected. processLeafs treats
	 * zero or several rows as an error.
	 */
	private static final String		SQL_CHECK_TAGSTREE1			= "SELECT COUNT(*) AS count FROM TagsTree WHERE pid=? AND id=?";
	/**
	 * Every TagsTree row, checked one by one against the in-memory tag tree for orphaned links.
	 */
	private static final String		SQL_CHECK_TAGSTREE2			= "SELECT TagsTree.rowid, TagsTree.id, TagsTree.pid FROM TagsTree";

	// Supported DB Schema version by this script
	private static final String		SQL_GET_DB_VERSION			= "SELECT value FROM Settings WHERE keyword=\"DBVersion\"";
	/**
	 * A higher stored version only changes the printed message; main runs the same checks either
	 * way.
	 */
	private static final int		SUPPORTED_DB_VERSION		= 5;
	
	// Internal messages
	private static final String		NOTFOUND					= "DIGIKAMDBVALIDATORNOTFOUND";
	/**
	 * NOTFOUND and NOTMOUNTED are sentinel path values returned by getAlbumPath; the validators
	 * compare against them with equals before touching the file system, and report them without
	 * counting an error.
	 */
	private static final String		NOTMOUNTED					= "DIGIKAMDBVALIDATORNOTMOUNTED";
	
	// Program Version
	private static final String		VERSION						= "V1.2 - Dec 1 2011";

	/**
	 * Stays null when getConnection fails, which main checks before running any validation.
	 */
	private Connection				conn;
	/**
	 * Tag hierarchy rooted at 0, the pid of top-level tags; addTags fills it during
	 * validateTagsTree, so a tag whose parent is missing is never added.
	 */
	private Tree<Integer>			tags						= new Tree<Integer>(0);
	/**
	 * Maps each AlbumRoots id to its resolved path; only validateAlbumRoots fills it, and
	 * validateAlbums and validateImages look roots up here, so validateAlbumRoots must run before
	 * them.
	 */
	private TreeMap<Integer, AlbumRoot>			albumRoots					= new TreeMap<Integer, AlbumRoot>();

	
	/**
	 * Loads the SQLite driver by name, opens the file, and prints the schema version from
	 * Settings. A missing driver class is only printed; any SQLException is printed rather than
	 * thrown, and if it comes from getConnection, conn stays null.
	 */
	public DigikamDBValidator(String db) {
		try {
			Class.forName("org.sqlite.JDBC");
		} catch (ClassNotFoundException e) {
			System.err.println("SQLite JDBC driver not found ...");
		}
		try {
			SQLiteConfig cfg = new SQLiteConfig();
			// Opens the file read-only, so no check can modify the database.
			cfg.setReadOnly(true);
			conn = DriverManager.getConnection("jdbc:sqlite:"+db,cfg.toProperties());
			
			// Retrieve DB version
			PreparedStatement prep = conn.prepareStatement(SQL_GET_DB_VERSION);
			ResultSet rs = prep.executeQuery();
			rs.next();
			String dbVersion = rs.getString("value");
			rs.close();
			prep.close();
			System.out.print("Database Schema version is "+dbVersion+" - ");
			// Integer.valueOf parses the stored text; the comparison only picks which message to
			// print.
			if(Integer.valueOf(dbVersion)>SUPPORTED_DB_VERSION) {
				System.out.println("This is higher than currently supported version of "+SUPPORTED_DB_VERSION+" ... Not all tables will be validated\n");
			} else {
				System.out.println("All tables will be validated\n");
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void finalize() throws Throwable {
		// Closes the connection only when the collector finalizes this object.
		conn.close();
		super.finalize();
	}

	
	/**
	 * Find all inexistiant AlbumRoots
	 * 
	 * @return Count the number of errors
	 */
	public int validateAlbumRoots() {
		// errorCount counts only missing paths and non-directories; skipped marks roots on absent
		// or unmounted devices, which are printed but not counted and still suppress the final OK.
		int errorCount = 0;
		boolean skipped = false;
		
		try {
			PreparedStatement prep = conn.prepareStatement(SQL_CHECK_ALBUM_ROOT);
			ResultSet rs = prep.executeQuery();
			System.out.print("Checking AlbumRoots...");
			
			while(rs.next()) {
				int albumId = rs.getInt("id");
				String albumLabel = rs.getString("label");
				int albumType = rs.getInt("type");
				String albumIdentifier = rs.getString("identifier");
				String albumspecificPath = rs.getString("specificPath");
				
				// getAlbumPath returns either a resolved directory or one of the two sentinels.
				String albumPath = getAlbumPath(albumType, albumIdentifier, albumspecificPath);
				
				// Update the AlbumRoot HashMap
				albumRoots.put(albumId,new AlbumRoot(albumId, albumLabel, albumPath));
				
				// Every root is cached before this test, sentinels included, so the later album
				// and image checks can tell unreachable roots apart from missing ones.
				if(albumPath.equals(NOTFOUND)) {
					// Ends the heading line only before the first message, because the heading was
					// printed without a newline.
					if(errorCount==0 && !skipped) {System.out.println();}
					System.out.println("\tAlbumRoot "+albumId+" is on a device which is not currently connected\t\t");
					skipped = true;
				} else if(albumPath.equals(NOTMOUNTED)) {
					if(errorCount==0 && !skipped) {System.out.println();}
					System.out.println("\tAlbumRoot "+albumId+" is on a device which is currently not mounted\t\t");
					skipped = true;
				} else {				
					// A resolved path must exist and be a directory; exists is tested first, so a
					// missing path is not also reported as a non-directory.
					File f = new File(albumPath);
					// Check that the Album exists
					if(!f.exists()) {
						if(errorCount==0 && !skipped) {System.out.println();}
						System.out.println("\tAlbumRoot "+albumId+" doesn't exist\t\t"+albumPath);
						errorCount++;
					// Ceck that this is a directory and not a file
					} else if(!f.isDirectory()) {
						if(errorCount==0 && !skipped) {System.out.println();}
						System.out.println("\tAlbumRoot "+albumId+" does not point to a directory\t\t"+albumPath);
						errorCount++;					
					}
				}
			}
			
			rs.close();
			prep.close();
			
			if(errorCount==0 && !skipped) {
				System.out.println("OK");
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return errorCount;
	}

	/**
	 * Find all inexistiant Albums
	 * 
	 * @return Count the number of errors
	 */
	public int validateAlbums() {
		// Counts albums whose root id is unknown, then checks the rest on disk as root path plus
		// relativePath; albums on unreachable devices are reported but not counted.
		int errorCount = 0;
		boolean skipped = false;
		
		try {
			// First check Albums with no AlbumRoots assigned
			PreparedStatement prep = conn.prepareStatement(SQL_CHECK_ALBUMS1);
			ResultSet rs = prep.executeQuery();
			System.out.print("Checking Albums...");
			
			while (rs.next()) {
				int id = rs.getInt("id");
				if(errorCount == 0 && !skipped) { System.out.println();}
				System.out.println("\tAlbum " + id + " points to inexistiant AlbumRoot");
				errorCount++;
			}
			
			rs.close();
			prep.close();
			
			// Second check the existance of the album path in the File System
			prep = conn.prepareStatement(SQL_CHECK_ALBUMS2);
			rs = prep.executeQuery();
			
			while (rs.next()) {
				int albumId = rs.getInt("id");
				int rootid = rs.getInt("rootid");
				// Uses the root cached by validateAlbumRoots and joins by plain concatenation,
				// e.g. root /media/usb/Photos and relativePath /2011 give /media/usb/Photos/2011.
				String albumRootPath = albumRoots.get(rootid).getPath();
				String albumPath = albumRootPath + rs.getString("relativePath");
				
				// The sentinel test uses the root path alone, because albumPath has the relative
				// path appended and no longer equals a sentinel.
				if(albumRootPath.equals(NOTFOUND)) {
					if(errorCount==0 && !skipped) {System.out.println();}
					System.out.println("\tAlbum "+albumId+" is on a device which is not currently connected\t\t");
					skipped = true;
				} else if(albumRootPath.equals(NOTMOUNTED)) {
					if(errorCount==0 && !skipped) {System.out.println();}
					System.out.println("\tAlbum "+albumId+" is on a device which is currently not mounted\t\t");
					skipped = true;
				} else {
					File f = new File(albumPath);
					// Check that the Album exists
					if(!f.exists()) {
						if(errorCount==0 && !skipped) {System.out.println();}
						System.out.println("\tAlbum "+albumId+" doesn't exist\t\t"+albumPath);
						errorCount++;
					// Ceck that this is a directory and not a file
					} else if(!f.isDirectory()) {
						if(errorCount==0 && !skipped) {System.out.println();}
						System.out.println("\tAlbum "+albumId+" does not point to a directory\t\t"+albumPath);
						errorCount++;					
					}
				}
			}
			
			rs.close();
			prep.close();
			if(errorCount==0 && !skipped) {
				System.out.println("OK");
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return errorCount;
	}

	/**
	 * Find all inexistiant ImageComments
	 * 
	 * @return Count the number of errors
	 */
	public int validateImageComments() {
		int errorCount = 0;
		
		try {
			PreparedStatement prep = conn.prepareStatement(SQL_CHECK_IMAGECOMMENTS);
			ResultSet rs = prep.executeQuery();
			System.out.print("Checking Image Comments...");
			
			while(rs.next()) {
				int commentId = rs.getInt("id");
				// As in every check, the blank line is printed only for the first finding, so all
				// messages start below the heading.
				if(errorCount==0) {System.out.println();}
				System.out.println("\tImageComment "+commentId+" points to inexistiant image");
				errorCount++;
			}

			rs.close();
			prep.close();
			
			if(errorCount==0) {
				System.out.println("OK");
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return errorCount;
	}

	/**
	 * Find all inexistiant ImageCopyright
	 * 
	 * @return Count the number of errors
	 */
	public int validateImageCopyright() {
		int errorCount = 0;
		
		try {
			PreparedStatement prep = conn.prepareStatement(SQL_CHECK_IMAGECOPYRIGHT);
			ResultSet rs = prep.executeQuery();
			System.out.print("Checking Image Copyrights...");
			
			while(rs.next()) {
				int copyrightId = rs.getInt("id");
				if(errorCount==0) {System.out.println();}
				System.out.println("\tImageCopyright "+copyrightId+" points to inexistiant image");
				errorCount++;
			}

			rs.close();
			prep.close();
			
			if(errorCount==0) {
				System.out.println("OK");
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return errorCount;
	}

	/**
	 * Find all inexistiant ImagesHaarMatrix
	 * 
	 * @return Count the number of errors
	 */
	public int validateImageHaarMatrix() {
		int errorCount = 0;
		
		try {
			PreparedStatement prep = conn.prepareStatement(SQL_CHECK_IMAGEHAARMATRIX);
			ResultSet rs = prep.executeQuery();
			System.out.print("Checking Image Hashes...");
			
			while(rs.next()) {
				// ImageHaarMatrix is reported by imageid, so the printed number is the missing
				// image's id, not a row id.
				int hashId = rs.getInt("imageid");
				if(errorCount==0) {System.out.println();}
				System.out.println("\tImage Hash "+hashId+" points to inexistiant image");
				errorCount++;
			}

			rs.close();
			prep.close();
			
			if(errorCount==0) {
				System.out.println("OK");
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return errorCount;
	}

	/**
	 * Find all inexistiant ImageInformations
	 * 
	 * @return Count the number of errors
	 */
	public int validateImageInformation() {
		int errorCount = 0;
		
		try {
			PreparedStatement prep = conn.prepareStatement(SQL_CHECK_IMAGEINFORMATION);
			ResultSet rs = prep.executeQuery();
			System.out.print("Checking Image Informations...");
			
			while(rs.next()) {
				int id = rs.getInt("imageid");
				if(errorCount==0) {System.out.println();}
				System.out.println("\tImage Information "+id+" points to inexistiant image");
				errorCount++;
			}

			rs.close();
			prep.close();
			
			// Check if all images have information
			prep = conn.prepareStatement(SQL_CHECK_IMAGEINFORMATIONCOUNT);
			rs = prep.executeQuery();
			
			// The aggregate query always yields exactly one row, so the result of next is not
			// checked.
			rs.next();
			int countInfo = rs.getInt("count1");
			int countImages = rs.getInt("count2");
			rs.close();
			prep.close();
			
			// Adds the shortfall as that many errors, e.g. 120 images and 100 information rows add
			// 20; a surplus of information rows adds nothing here.
			if(countImages>countInfo) {
				if(errorCount==0) {System.out.println();}
				System.out.println("\t"+(countImages-countInfo)+" images don't have information registered");
				errorCount += countImages-countInfo;
			}
			
			if(errorCount==0) {
				System.out.println("OK");
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return errorCount;
	}

	/**
	 * Find all inexistiant ImageMetadata
	 * 
	 * @return Count the number of errors
	 */
	public int validateImageMetadata() {
		int errorCount = 0;
		
		try {
			PreparedStatement prep = conn.prepareStatement(SQL_CHECK_IMAGEMETADATA);
			ResultSet rs = prep.executeQuery();
			System.out.print("Checking Image Metadata...");
			
			while(rs.next()) {
				int id = rs.getInt("imageid");
				if(errorCount==0) {System.out.println();}
				System.out.println("\tImage Metadata "+id+" points to inexistiant image");
				errorCount++;
			}

			rs.close();
			prep.close();
			
			if(errorCount==0) {
				System.out.println("OK");
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return errorCount;
	}

	/**
	 * Find all inexistiant ImagePositions
	 * 
	 * @return Count the number of errors
	 */
	public int validateImagePositions() {
		int errorCount = 0;
		
		try {
			PreparedStatement prep = conn.prepareStatement(SQL_CHECK_IMAGEPOSITIONS);
			ResultSet rs = prep.executeQuery();
			System.out.print("Checking Image Positions...");
			
			while(rs.next()) {
				int id = rs.getInt("imageid");
				if(errorCount==0) {System.out.println();}
				System.out.println("\tImage Positions "+id+" points to inexistiant image");
				errorCount++;
			}

			rs.close();
			prep.close();
			
			if(errorCount==0) {
				System.out.println("OK");
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return errorCount;
	}

	/**
	 * Find all inexistiant ImageProperties
	 * 
	 * @return Count the number of errors
	 */
	public int validateImageProperties() {
		int errorCount = 0;
		
		try {
			PreparedStatement prep = conn.prepareStatement(SQL_CHECK_IMAGEPROPERTIES);
			ResultSet rs = prep.executeQuery();
			System.out.print("Checking Image Properties...");
			
			while(rs.next()) {
				int rowId = rs.getInt("rowid");
				if(errorCount==0) {System.out.println();}
				System.out.println("\tImage Property "+rowId+" points to inexistiant image");
				errorCount++;
			}

			rs.close();
			prep.close();
			
			if(errorCount==0) {
				System.out.println("OK");
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return errorCount;
	}

	/**
	 * Find all inexistiant ImageTags
	 * 
	 * @return Count the number of errors
	 */
	public int validateImageTags() {
		int errorCount = 0;
		
		try {
			PreparedStatement prep = conn.prepareStatement(SQL_CHECK_IMAGETAGS1);
			ResultSet rs = prep.executeQuery();
			System.out.print("Checking Image Tags...");
			
			while(rs.next()) {
				int rowId = rs.getInt("rowid");
				if(errorCount==0) {System.out.println();}
				System.out.println("\tImage Tag "+rowId+" points to inexistiant image");
				errorCount++;
			}

			rs.close();
			prep.close();

			// Now checked ImageTags referencing unknown Tags
			prep = conn.prepareStatement(SQL_CHECK_IMAGETAGS2);
			rs = prep.executeQuery();
			
			while(rs.next()) {
				int rowId = rs.getInt("rowid");
				if(errorCount==0) {System.out.println();}
				System.out.println("\tImage Tag "+rowId+" points to inexistiant Tag");
				errorCount++;
			}

			rs.close();
			prep.close();
			
			if(errorCount==0) {
				System.out.println("OK");
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return errorCount;
	}

	/**
	 * Find all inexistiant Images
	 * 
	 * @return Count the number of errors
	 */
	public int validateImages() {
		// Two phases share errorCount and skipped: first images with a missing album, then images
		// whose file is absent under a reachable root.
		int errorCount = 0;
		boolean skipped = false;
		
		try {
			// First find all images with unknown Album referenced
			PreparedStatement prep = conn.prepareStatement(SQL_CHECK_IMAGES1);
			ResultSet rs = prep.executeQuery();
			System.out.print("Checking Images...");
			
			while(rs.next()) {
				int id = rs.getInt("id");
				int imageAlbum = rs.getInt("album");
				
				if(errorCount==0 && !skipped) {System.out.println();}
				
				// Counted before the duplicate lookup, so an image is one error whether or not a
				// similar copy exists elsewhere.
				errorCount++;

				// Actually it's more user-friendly to list all inexistiant images even if there are doubles
				// Next line will check doubles

				PreparedStatement prep2 = conn.prepareStatement(SQL_CHECK_IMAGES3);
				prep2.setInt(1, id);
				prep2.setInt(2, id);
				prep2.setInt(3, id);
				ResultSet rs2 = prep2.executeQuery();
				if(rs2.next()) {
					int album = rs2.getInt("album");
					System.out.println("\tImage "+id+" points to inexistiant Album "+imageAlbum+" but similar image also found in album "+album);
				} else {
					System.out.println("\tImage "+id+" points to inexistiant Album "+imageAlbum);
				}
				rs2.close();
				prep2.close();
				
			}
			
			rs.close();
			prep.close();
			
			// Second check the existance of the image path in the File System
			
			prep = conn.prepareStatement(SQL_CHECK_IMAGES2);
			rs = prep.executeQuery();

			
			while (rs.next()) {
				int id = rs.getInt("id");
				int rootid = rs.getInt("rootid");
				// Relies on the albumRoots cache; the file path is root + relativePath + '/' +
				// name, e.g. /media/usb/Photos + /2011 + / + a.jpg gives
				// /media/usb/Photos/2011/a.jpg.
				String albumRootPath = albumRoots.get(rootid).getPath();
				String imagePath = albumRootPath + rs.getString("relativePath") + "/" + rs.getString("name");
				
				if(albumRootPath.equals(NOTFOUND)) {
					if(errorCount==0 && !skipped) {System.out.println();}
					System.out.println("\tImage "+id+" is on a device which is not currently connected\t\t");
					skipped = true;
				} else if(albumRootPath.equals(NOTMOUNTED)) {
					if(errorCount==0 && !skipped) {System.out.println();}
					System.out.println("\tImage "+id+" is on a device which is currently not mounted\t\t");
					skipped = true;
				} else {
					File f = new File(imagePath);
					// Check that the Image exists
					if(!f.exists()) {
						if(errorCount==0 && !skipped) {System.out.println();}
						System.out.println("\tImage "+id+" doesn't exist\t\t"+imagePath);
						errorCount++;
					// Ceck that this is a file and not a directory
					} else if(!f.isFile()) {
						if(errorCount==0 && !skipped) {System.out.println();}
						System.out.println("\tImage "+id+" does not point to a file\t\t"+imagePath);
						errorCount++;					
					}
				}
			}
			
			rs.close();
			prep.close();
			
			if(errorCount==0 && !skipped) {
				System.out.println("OK");
			}
			
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return errorCount;
	}

	/**
	 * Find all Tags with incorrect parent Tag
	 * 
	 * @return Count the number of errors
	 */
	public int validateTags() {
		int errorCount = 0;
		
		try {
			PreparedStatement prep = conn.prepareStatement(SQL_CHECK_TAGS);
			ResultSet rs = prep.executeQuery();
			System.out.print("Checking Tags...");
			
			while(rs.next()) {
				int id = rs.getInt("id");
				if(errorCount==0) { System.out.println(); }
				System.out.println("\tTag " + id + " has invalid parent Tag");
				errorCount++;
			}
			
			rs.close();
			prep.close();
			if(errorCount==0) {
				System.out.println("OK");
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return errorCount;
	}

	/**
	 * Check that TagsTree is complete and has no orphaned entries
	 * 
	 * @return Count the number of errors
	 */
	public int validateTagsTree() {
		int errorCount = 0;
		
		System.out.print("Building Tag Tree...");
		// Builds the tree before both checks, since processLeafs and the orphan pass both read it.
		addTags(0);
		System.out.println("OK");
		
		System.out.print("Checking TagsTree for completeness...");
		// Walks the whole tree from root 0 and runs one count query for each pair it visits.
		errorCount += processLeafs(tags);
		if(errorCount==0) {
			System.out.println("OK");
		}

		// The orphan pass adds to the same errorCount, so its OK appears only if neither pass
		// found a problem.
		System.out.print("Checking TagsTree for orphaned entries...");
		try {
			PreparedStatement prep = conn.prepareStatement(SQL_CHECK_TAGSTREE2);
			ResultSet rs = prep.executeQuery();
			while(rs.next()) {
				int rowid = rs.getInt("rowid");
				int id = rs.getInt("id");
				int pid = rs.getInt("pid");
				// A null result is treated as pid naming no tag in the tree, which also covers
				// tags addTags never reached.
				Tree<Integer> t = tags.getTree(pid);
				if(t==null) {
					if(errorCount==0) {System.out.println();}
					System.out.println("\tEntry with rowid "+rowid+" refers to missing pid\t\t"+pid);
					errorCount++;
				} else {
					Collection<Integer> children = t.getAllChildren();
					// The row is accepted only if id is among the tags the tree lists under pid;
					// e.g. id=9 pid=5 passes when 9 is in that collection and fails otherwise.
					if(!children.contains(id)) {
						if(errorCount==0) {System.out.println();}
						System.out.println("\tEntry with rowid "+rowid+" points to incorrect id\t\tid="+id+" pid="+pid);
						errorCount++;						
					}
				}
			}
			rs.close();
			prep.close();
			if(errorCount==0) {
				System.out.println("OK");
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return errorCount;
	}
	
	/**
	 * Works depth-first: each child is added under pid and its own children are fetched before the
	 * next sibling, so a new statement is opened per level while the parent's result set is still
	 * open. Tags that cannot be reached from 0 through pid links are never visited.
	 */
	private void addTags(int pid) {
		try {
			PreparedStatement prep = conn.prepareStatement(SQL_LIST_TAGS);
			prep.setInt(1, pid);
			ResultSet rs = prep.executeQuery();
			while(rs.next()) {
				int id = rs.getInt("id");
				tags.addLeaf(pid, id);
				addTags(id);
			}
			rs.close();
			prep.close();
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Checks the head of t against every tag below it in TagsTree, then recurses into every
	 * subtree, and returns the errors found.
	 */
	private int processLeafs(Tree<Integer> t) {
		int errorCount = 0;
		// Runs one count query per child of this node's head; a failing query is printed and that
		// child is skipped, not counted.
		for(Integer child : t.getAllChildren()) {
			try {
				PreparedStatement prep = conn.prepareStatement(SQL_CHECK_TAGSTREE1);
				prep.setInt(1,t.getHead());
				prep.setInt(2,child);
				ResultSet rs = prep.executeQuery();
				rs.next();
				int count = rs.getInt("count");
				rs.close();
				prep.close();
				if(count!=1) {
					if(errorCount==0) {System.out.println(); }
					System.out.println("\tMissing TagsTree entry for id="+child+" and pid="+t.getHead());
					errorCount++;
				}
			} catch(SQLException e) {
				e.printStackTrace();
			}
		}

		// Recurses so that every node in the tree is checked as a head, summing the errors of each
		// subtree.
		for(Tree<Integer> subchild : t.getSubTrees()) {
			errorCount += processLeafs(subchild);
		}
		return errorCount;
	}

	/**
	 * Maps an AlbumRoots row to a path. Types 1 and 2 go through the device named by its uuid and
	 * that device's mount point in /etc/mtab, and type 3 through the mountpath it encodes; any
	 * other type yields an empty path. An absent or unreadable device gives NOTFOUND, and a device
	 * that is present but not in mtab gives NOTMOUNTED.
	 */
	private String getAlbumPath(int albumType, String albumIdentifier, String albumspecificPath) {
		String albumPath = "";
		
		// A null specificPath is treated as empty, so concatenation never yields the text null.
		if(albumspecificPath==null) {
			albumspecificPath = "";
		}
		// For local filesystem or local USB device
		if(albumType == 1 || albumType == 2) {
			// Takes the part after uuid=; e.g. an identifier containing uuid=1234 looks up
			// /dev/disk/by-uuid/1234.
			String uuid = albumIdentifier.split("uuid=")[1];
			File device = new File("/dev/disk/by-uuid/"+uuid);
			try {
				if(device.exists()) {
					// The canonical path resolves the by-uuid link to the real device name, e.g.
					// /dev/sdb1, which is then compared with the first field of each mtab line.
					String deviceName = device.getCanonicalPath();
					BufferedReader input = new BufferedReader(new FileReader("/etc/mtab"));
					String mountPoint = "";
					boolean found = false;
					String line;
					while((line=input.readLine())!=null && !found) {
						if(line.split(" ")[0].equals(deviceName)) {
							mountPoint = line.split(" ")[1];
							found = true;
						} else {
							// When the first field differs, it is canonicalized too, so an mtab
							// entry written through another link to the same device still matches.
							device = new File(line.split(" ")[0]);
							if(device.exists()) {
								String deviceName2 = device.getCanonicalPath();
								if(deviceName.equals(deviceName2)) {
									mountPoint = line.split(" ")[1];
									found = true;
								}
							}
						}
					}
					input.close();
					if(found) {
						// Mount point plus specific path, e.g. /media/usb and /Photos give
						// /media/usb/Photos.
						albumPath =  mountPoint + albumspecificPath;
					} else {
						albumPath = NOTMOUNTED;
					}
				} else {
					albumPath = NOTFOUND;
				}
			} catch (IOException e) {
				albumPath = NOTFOUND;
			}
		} else if(albumType==3) { // Remote NFS or SAMBA location
			try {
				// Decodes the URL-encoded text after mountpath= and appends the specific path,
				// e.g. %2Fmnt%2Fnas%2F with an empty specific path gives /mnt/nas/.
				albumPath = URLDecoder.decode(albumIdentifier.split("mountpath=")[1],"UTF-8")+albumspecificPath;
				// A trailing '/' is dropped so the path can equal the mount point, the second field
				// of an /etc/mtab line, which is written without one.
				if(albumPath.charAt(albumPath.length()-1)=='/') {
					albumPath = albumPath.substring(0, albumPath.length()-1);
				}
				BufferedReader input = new BufferedReader(new FileReader("/etc/mtab"));
				boolean found = false;
				String line;
				while((line=input.readLine())!=null && !found) {
					// Found only when the path equals the second field of an mtab line exactly;
					// otherwise NOTMOUNTED replaces it.
					if(line.split(" ")[1].equals(albumPath)) {
						found = true;
					}
				}
				input.close();
				if(!found) {
					albumPath = NOTMOUNTED;
				}
			} catch(Exception e) {
				// Any exception, including a missing mountpath= marker, is printed, and albumPath
				// keeps its last value, which is empty if the failure came before the decode
				// finished.
				e.printStackTrace();
			}
		}
		// Collapses doubled separators left by the joins, e.g. mount point / plus /Pictures gives
		// //Pictures and returns /Pictures; the sentinels contain no slash and pass through
		// unchanged.
		return albumPath.replace("//", "/");
	}
	
	/**
	 * Runs only on Linux and finds the configuration prefix through kde4-config, then kde-config,
	 * then ~/.kde/. It reads the database type and location from digikamrc and returns early on
	 * any failure before running the validators.
	 */
	public static void main(String[] args) {

		String kdeLocalPrefix = null;
		
		System.out.println("Digikam DB Validator " + VERSION);
		System.out.println("Report bugs to <bugs@validator.example>\n");
		
		// Compares os.name exactly, so only a JVM that reports Linux proceeds.
		if(!"Linux".equals(System.getProperty("os.name"))) {
			System.err.println("Digikam DB Validator is only supported on Linux for now");
			return;
		}
		
		// Digikam configuration file is located in ~/.kde/share/config/digikamrc
		// However, this is not always true. Let's try to find this location
		try {
			// Only the first output line is read; if the command is missing, exec throws
			// IOException, and if it prints nothing, readLine returns null, and in both cases the
			// next fallback runs.
			Process p = Runtime.getRuntime().exec("kde4-config --localprefix");
			BufferedReader input = new BufferedReader(new InputStreamReader(p.getInputStream()));
			kdeLocalPrefix = input.readLine();
			input.close();
		} catch (IOException e) {
		}
		
		// Is it KDE 3 ?
		if(kdeLocalPrefix==null) {
			try {
				Process p = Runtime.getRuntime().exec("kde-config --localprefix");
				BufferedReader input = new BufferedReader(new InputStreamReader(p.getInputStream()));
				kdeLocalPrefix = input.readLine();
				input.close();
			} catch (IOException e) {
			}
		}
		
		// Default prefix
		if(kdeLocalPrefix==null) {
			System.out.println("Cannot find kde4-config or kde-config ... assuming default path in "+System.getProperty("user.home")+"/.kde\n");
			kdeLocalPrefix = System.getProperty("user.home")+"/.kde/";
		}
		
		// The prefix is used as-is, so it must end with a separator; the default above includes
		// the trailing slash.
		String digikamrcPath = kdeLocalPrefix + "share/config/digikamrc";
		
		String dbType = null;
		String dbName = null;
		
		try(BufferedReader input = new BufferedReader(new FileReader(digikamrcPath))) {
			String line;
			while((line=input.readLine())!=null) {
				// Any line containing the key is taken, keeping the text after its first '='; a
				// line with no '=' is kept whole, and a later match overwrites an earlier one.
				if(line.contains("Database Type")) {
					dbType = line.substring(line.indexOf('=')+1,line.length());
				} else if(line.contains("Database Name")) {
					dbName = line.substring(line.indexOf('=')+1,line.length());
				}
			} 
		} catch(Exception e) {
			System.err.println("Cannot read Digikam configuration file at "+digikamrcPath);
			return;
		}
		// Only the SQLite backend is accepted; when no Database Type line is present, dbType stays
		// null and the program also returns here.
		if(!"QSQLITE".equals(dbType)) {
			System.err.println("Database Backend is not SQLite, currently unsupported");
			return;
		}
		
		// Create an instance of the Validator with database path constructed
		DigikamDBValidator ddbv = new DigikamDBValidator(dbName+"digikam4.db");
		// dbName is used as a directory prefix with digikam4.db appended directly, so it must end
		// with a separator; a null conn means the database could not be opened.
		if(ddbv.conn==null) {
			System.err.println("Cannot open Digikam database at "+dbName+"digikam4.db");
			return;
		}
		int errorCount = 0;
		
		// List of tests performed
		errorCount += ddbv.validateAlbumRoots();
		// Runs after validateAlbumRoots because this check and validateImages read the roots it
		// caches.
		errorCount += ddbv.validateAlbums();
		errorCount += ddbv.validateImageComments();
		errorCount += ddbv.validateImageCopyright();
		errorCount += ddbv.validateImageHaarMatrix();
		errorCount += ddbv.validateImageInformation();
		errorCount += ddbv.validateImageMetadata();
		errorCount += ddbv.validateImagePositions();
		errorCount += ddbv.validateImageProperties();
		errorCount += ddbv.validateImageTags();
		errorCount += ddbv.validateImages();
		errorCount += ddbv.validateTags();
		// validateTagsTree runs last and is the only check that builds the tag tree.
		errorCount += ddbv.validateTagsTree();
		
		System.out.println();
		
		// Picks the singular or plural wording from the summed count.
		switch(errorCount) {
		case 0:
			System.out.println("No error found - Your Digikam database is integer");
			break;
		case 1:
			System.out.println("1 error has been identified in your Digikam database");
			break;
		default:
			System.out.println(errorCount+" errors have been identified in your Digikam database");
		}
	}

}
