/*
 * Static helpers for files and classpath resources: creating temporary files and directories,
 * reading files, streams and readers into strings or bytes, writing strings (as UTF-8) or bytes
 * while creating missing parent directories, locating resources relative to a class or through the
 * context class loader, guessing MIME types, and listing, deleting and scanning files. Most
 * overloads taking a name, File or InputStream funnel down to readWholeFileThrowing(Reader) for
 * text reads and writeToFile(File, byte[], boolean) for writes. The readWholeFile variants wrap
 * their throwing twins, log the failure and return null instead. The only shared state is the
 * logger and the MIME detector registered once when the class loads.
 */
package com.zenvolor.util.io;

import com.google.common.io.Files;
import com.zenvolor.util.ObjectUtils;

import eu.medsea.mimeutil.MimeType;
import eu.medsea.mimeutil.MimeUtil;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLClassLoader;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

import javax.activation.MimetypesFileTypeMap;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.NullArgumentException;
import org.reflections.Configuration;
import org.reflections.Reflections;
import org.reflections.scanners.ResourcesScanner;
import org.reflections.util.ClasspathHelper;
import org.reflections.util.ConfigurationBuilder;
import org.reflections.util.FilterBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FileUtil {
	private static final Logger LOGGER = LoggerFactory
			.getLogger(FileUtil.class);
	/**
	 * Chunk size in bytes for each read in streamToByteArray.
	 */
	private static final int BUFFER = 1024;

	static {
		// Runs once at class initialisation, so the extension-based detector is in place before
		// any call to getMimeTypeFromFilename asks MimeUtil for types.
		MimeUtil
				.registerMimeDetector("eu.medsea.mimeutil.detector.ExtensionMimeDetector");
	}

	public static File createTempFileAtGivenPath(String fileDirPath,
			String extension) throws IOException, NullArgumentException {
		// A null prefix becomes "temp" in the three-argument overload.
		return createTempFileAtGivenPath(fileDirPath, null, extension);
	}

	public static File createTempFileAtGivenPath(String fileDirPath,
			String prefix, String extension) throws IOException,
			NullArgumentException {
		// Only the directory is required; prefix and extension may be null.
		ObjectUtils.checkNonNull(fileDirPath);

		File dir = new File(fileDirPath);
		if (!dir.exists()) {
			// The result of mkdirs is not checked; if the directory still does not exist,
			// File.createTempFile fails with an IOException.
			dir.mkdirs();
		}

		// File.createTempFile needs a prefix of at least three characters, and a null suffix gives
		// ".tmp". For example, prefix null and extension "csv" give a file named "temp", random
		// digits, then ".csv" inside dir. Unlike createTempFile(String, String), no delete-on-exit
		// is registered here.
		return File.createTempFile(prefix == null ? "temp" : prefix,
				extension == null ? null : ("." + extension), dir);
	}

	public static File createTempFile() throws IOException {
		// Goes to the system temp directory with prefix "temp" and suffix ".tmp", and the file is
		// removed when the JVM exits normally.
		return createTempFile(null, null);
	}

	@SuppressWarnings("deprecation")
	public static File createTempFileWithContent(byte[] content)
			throws IOException {

		// Byte content gets a ".txt" suffix, while the String overload below keeps the default
		// ".tmp".
		File tempFile = createTempFile(null, "txt");

		Files.write(content, tempFile);
		
		return tempFile;
	}

	public static File createTempFileWithContent(String content)
			throws IOException {

		File tempFile = createTempFile();

		// The text is always encoded as UTF-8, whatever the platform default charset is.
		Files.write(content, tempFile, Charset.forName("UTF-8"));
		
		return tempFile;
	}

	public static File createTempFileAtGivenRelativePath(Class<?> javaClass,
			String fileDirPathRelativeToClass, String extension)
			throws IOException, NullArgumentException {

		// getFile does not check that the directory exists when it falls back to the class file's
		// folder, so a directory that is missing there is created by createTempFileAtGivenPath.
		return createTempFileAtGivenPath(getFile(javaClass,
				fileDirPathRelativeToClass).getAbsolutePath(), null, extension);
	}
	
	public static File createTempFileAtGivenRelativePath(Class<?> javaClass,
			String fileDirPathRelativeToClass, String prefix, String extension)
			throws IOException, NullArgumentException {

		return createTempFileAtGivenPath(getFile(javaClass,
				fileDirPathRelativeToClass).getAbsolutePath(), prefix, extension);
	}

	/**
	 * Decodes with the platform default charset, turns every line ending into "\n" and appends one
	 * even after a final line that had none. An empty file gives an empty buffer.
	 */
	public static StringBuffer readFile(File file) throws IOException {
		FileInputStream fin = null;
		BufferedReader myInput = null;
		try {
			fin = new FileInputStream(file);
			StringBuffer result = new StringBuffer();
			String thisLine = "";
			myInput = new BufferedReader(new InputStreamReader(fin));
			while ((thisLine = myInput.readLine()) != null) {
				result.append(thisLine);
				result.append("\n");
			}
			return result;
		} finally {
			if (myInput != null) {
				// Closing the BufferedReader also closes the FileInputStream beneath it; the
				// second close below is then a harmless repeat.
				myInput.close();
			}
			if (fin != null) {
				fin.close();
			}
		}
	}

	public static byte[] readWholeFileBytes(File file) throws IOException,
			NullArgumentException {
		// streamToByteArray does not close the FileInputStream, so it is closed here.
		FileInputStream in = new FileInputStream(file);
		try {
			return readWholeFileBytes(in);
		} finally {
			in.close();
		}
	}

	/**
	 * The caller keeps ownership of the stream, which is read to its end but not closed.
	 */
	public static byte[] readWholeFileBytes(InputStream fis) throws IOException,
			NullArgumentException {
		return streamToByteArray(fis);
	}

	/**
	 * Copies in 1024-byte chunks until read returns -1, so an empty stream gives a zero-length
	 * array. Closing a ByteArrayOutputStream has no effect, so toByteArray still works after it.
	 */
	public static byte[] streamToByteArray(InputStream zip) throws IOException,
			NullArgumentException {
		ObjectUtils.checkNonNull(zip);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[FileUtil.BUFFER];
		int i = 0;
		while ((i = zip.read(buffer, 0, FileUtil.BUFFER)) != -1) {
			out.write(buffer, 0, i);
		}
		out.close();
		return out.toByteArray();
	}

	/**
	 * Null is returned both for a null file and for any IOException, so callers cannot tell a
	 * missing file from a read failure.
	 */
	public static String readWholeFile(File file) {
		if (file == null) {
			return null;
		}
		try {
			return readWholeFileThrowing(file);
		} catch (IOException ex) {
			LOGGER.info(
					"Exception caught in 'readWholeFile', returning null", ex);
			return null;
		}
	}

	/**
	 * Unlike the File overload, which decodes UTF-8, this path goes through FileReader and
	 * therefore the platform default charset.
	 */
	public static String readWholeFile(String fileName) {
		if (fileName == null) {
			return null;
		}
		try {
			return readWholeFileThrowing(fileName);
		} catch (IOException ex) {
			LOGGER.info(
					"Exception caught in 'readWholeFile', returning null", ex);
			return null;
		}
	}

	public static String readWholeFileThrowing(File file) throws IOException,
			NullArgumentException {
		ObjectUtils.checkNonNull(file);

		// The stream opened here is closed when readWholeFileThrowing(Reader) closes the readers
		// that wrap it.
		return readWholeFileThrowing(new FileInputStream(file));
	}

	public static String readWholeFileThrowing(String fileName)
			throws IOException {
		if (fileName == null) {
			throw new IllegalArgumentException("No file name given");
		}
		return readWholeFileThrowing(new FileReader(fileName));
	}

	/**
	 * Catches Exception, so a null stream, which makes checkNonNull throw, is logged and also
	 * yields null.
	 */
	public static String readWholeFile(InputStream inStream) {
		try {
			return readWholeFileThrowing(inStream);
		} catch (Exception e) {
			LOGGER.info(
					"Exception caught in 'readWholeFile', returning null", e);
			return null;
		}
	}

	public static String readWholeFileThrowing(InputStream inStream)
			throws IOException, NullArgumentException {
		ObjectUtils.checkNonNull(inStream);

		return readWholeFileThrowing(new InputStreamReader(inStream, "UTF-8"));
	}

	public static String readWholeFile(Reader reader) {
		try {
			return readWholeFileThrowing(reader);
		} catch (Exception e) {
			LOGGER.info(
					"Exception caught in 'readWholeFile', returning null", e);
			return null;
		}
	}

	/**
	 * Closes the given reader when done, so callers must not use it afterwards.
	 */
	public static String readWholeFileThrowing(Reader reader)
			throws IOException, NullArgumentException {
		ObjectUtils.checkNonNull(reader);

		final StringBuffer contents = new StringBuffer();
		final BufferedReader input = new BufferedReader(reader);
		try {
			String line = null;

			while ((line = input.readLine()) != null) {
				contents.append(line);
				// Lines are joined with the system line separator and one follows the last line,
				// so "a\nb" read on Unix gives "a\nb\n", and the same file gives "a\r\nb\r\n" on
				// Windows.
				contents.append(System.getProperty("line.separator"));
			}
		} finally {
			input.close();
		}
		return contents.toString();
	}

	public static InputStreamReader getReaderForFile(Class<?> baseClass,
			String resourceName) throws IOException, NullArgumentException {
		ObjectUtils.checkNonNull(baseClass, resourceName);

		// Class.getResourceAsStream resolves a relative name against the class's package and a
		// name starting with "/" from the classpath root. The caller must close the returned
		// reader.
		InputStream stream = baseClass.getResourceAsStream(resourceName);

		return getReaderFromStream(stream, baseClass.getName(), resourceName);
	}

	public static InputStreamReader getReaderForClasspathFile(
			Class<?> baseClass, String resourceName) throws IOException,
			NullArgumentException {
		ObjectUtils.checkNonNull(baseClass, resourceName);

		// A class loader lookup takes names relative to the classpath root, without a leading
		// slash.
		InputStream stream = baseClass.getClassLoader().getResourceAsStream(
				resourceName);

		return getReaderFromStream(stream, baseClass.getName(), resourceName);
	}

	private static InputStreamReader getReaderFromStream(InputStream stream,
			String baseClassName, String resourceName) throws IOException,
			NullArgumentException {
		// A missing resource shows up as a null stream; it is turned into an IOException naming
		// the class and path.
		if (stream == null) {
			throw new IOException("Did not find file for class '"
					+ baseClassName + " and path '" + resourceName + "'");
		}

		return new InputStreamReader(stream, "UTF-8");
	}

	public static String getPathForFile(Class<?> baseClass, String resourceName)
			throws IOException, NullArgumentException {
		return getFile(baseClass, resourceName).getAbsolutePath();
	}

	/** Returns the filecontent by using the context classLoader.
	 */
	public static String getFileContentFromClasspath(String resource)
			throws IOException {
		// IOUtils.toString(InputStream) decodes with the platform default charset, unlike the
		// UTF-8 URL-based reads further down.
		ClassLoader classLoader = Thread.currentThread()
				.getContextClassLoader();
		InputStream inputStream = classLoader.getResourceAsStream(resource);
		return IOUtils.toString(inputStream);
	}
	
	/**
	 * Returns the file specified by the absolute path to the resource.
	 * 
	 * @param absoluteResourcePath
	 *            The absolute, classpath-based path of the resource
	 * @return The resource file
	 * @throws FileNotFoundException
	 *             If the file is not found
	 */
	public static File getClasspathFile(String absoluteResourcePath)
			throws FileNotFoundException {
		ObjectUtils.checkNonNull(absoluteResourcePath);

		if (!absoluteResourcePath.startsWith("/")) {
			// Forces a root-relative lookup, so "config/a.xml" becomes "/config/a.xml" instead of
			// being resolved inside FileUtil's package.
			absoluteResourcePath = "/" + absoluteResourcePath;
		}

		URL url = FileUtil.class.getResource(absoluteResourcePath);

		File f = null;
		if (url != null) {
			try {
				// Going through toURI decodes escapes such as "%20"; the raw URL path used when
				// the URI is malformed may keep them.
				f = new File(url.toURI());
			} catch (URISyntaxException e) {
				f = new File(url.getPath());
			}
		}
		if (f == null) {
			// The exception lists the current classpath to help find out why the resource was not
			// seen.
			throw new FileNotFoundException("Did not find file in classpath '"
					+ absoluteResourcePath + "'!\n" + "Classpath:\n" +
					getCurrentClasspathAsString());
		}

		return f;
	}
	
	/**
	 * Produces one "- entry" line per classpath entry, taken from the loader's URLs when it is a
	 * URLClassLoader.
	 */
	public static String getCurrentClasspathAsString() {
		ClassLoader cl = FileUtil.class.getClassLoader();
        // A loader that is not a URLClassLoader, such as the application loader on Java 9 and
        // later, is listed from the java.class.path property instead.
        StringBuffer buff = new StringBuffer();
        if (!(cl instanceof URLClassLoader)) {
        	for (String entry : System.getProperty("java.class.path", "").split(File.pathSeparator)) {
        		buff.append("- " + entry + "\n");
        	}
        	return buff.toString();
        }
        URL[] urls = ((URLClassLoader)cl).getURLs();
        for(URL url: urls){
        	buff.append("- " + url.getFile() + "\n");
        }
		return buff.toString();
	}

	public static File getFileForClass(Class<?> clazz)
			throws IllegalArgumentException {
		ObjectUtils.checkNonNull(clazz);
		// Looks up the class file next to the class itself; only the "file" protocol is accepted,
		// so a class loaded from a jar is rejected with IllegalArgumentException.
		URL url = clazz.getResource(clazz.getSimpleName() + ".class");
		if (!("file".equalsIgnoreCase(url.getProtocol()))) {
			throw new IllegalArgumentException("Class '" + clazz.getName()
					+ "' is not stored in a file.");
		}

		try {
			// Decoding turns escapes such as "%20" back into characters. UTF-8 is a required
			// charset on every Java platform, so the fallback below is not expected to run.
			return new File(URLDecoder.decode(url.getPath(), "UTF-8"));
		} catch (UnsupportedEncodingException e) {
			LOGGER.warn(
					"Could not decode URL string using UTF-8! Using the URL directly now",
					e);
			return new File(url.getPath());
		}
	}

	public static String readWholeFile(Class<?> baseClass, String resourcePath) {
		try {
			return readWholeFileThrowing(baseClass, resourcePath);
		} catch (Exception e) {
			LOGGER.info(
					"Exception caught in 'readWholeFile', returning null", e);
			return null;
		}
	}

	public static String readWholeFileThrowing(Class<?> baseClass,
			String resourcePath) throws IOException, NullArgumentException {

		// The resource is found through Class.getResourceAsStream and decoded as UTF-8.
		return readWholeFileThrowing(getReaderForFile(baseClass, resourcePath));
	}

	public static void writeToFile(Class<?> baseClass, String resourcePath,
			String content, boolean append)
			throws UnsupportedEncodingException, IOException,
			NullArgumentException {

		// The target comes from getFile: an existing classpath resource is written in place,
		// otherwise the file is placed in the directory of the class file.
		writeToFile(getFile(baseClass, resourcePath), content, append);
	}

	public static void writeToFile(Class<?> baseClass, String resourcePath,
			byte[] content, boolean append) throws IOException,
			NullArgumentException {

		writeToFile(getFile(baseClass, resourcePath), content, append);
	}

	public static void writeToTempFile(Class<?> baseClass,
			String resourcePath, byte[] content, boolean append)
			throws NullArgumentException, IOException {
		String path = getResourceUrlAsString(baseClass, resourcePath);
		// The relative "temp/" directory resolves against the working directory. The resulting
		// path holds the package path, e.g. "temp//com/zenvolor/util/io/x.bin" for this class.
		File file = new File("temp/" + path);
		writeToFile(file, content, append);
	}

	public static File getTempFile(Class<?> baseClass, String resourcePath) {
		String path = getResourceUrlAsString(baseClass, resourcePath);
		// Computes the same path that writeToTempFile writes to, but creates nothing on disk.
		return new File("temp/" + path);
	}

	public static void writeToFile(File file, byte[] content)
			throws IOException, NullArgumentException {
		writeToFile(file, content, false);
	}

	public static void writeToFile(File file, byte[] content, boolean append)
			throws IOException, NullArgumentException {
		ObjectUtils.checkNonNull(file);

		FileOutputStream out = null;

		try {
			if (!file.exists()) {
				// The parent check guards a bare file name, whose getParentFile is null.
				// FileOutputStream would create the file itself but not missing directories.
				if (file.getParentFile() != null && !file.getParentFile().exists()) {
					file.getParentFile().mkdirs();
				}
				file.createNewFile();
			}

			// With append false any existing content is truncated; with true the bytes are added
			// at the end.
			out = new FileOutputStream(file, append);

			out.write(content);
		} finally {
			if (out != null) {
				out.close();
			}
		}
	}

	public static void writeToFile(File file, String content)
			throws IOException, NullArgumentException {
		writeToFile(file, content, false);
	}

	public static void writeToFile(File file, String content, boolean append)
			throws UnsupportedEncodingException, IOException,
			NullArgumentException {
		ObjectUtils.checkNonNull(file, content);
		// Strings are always stored as UTF-8 bytes.
		writeToFile(file, content.getBytes("UTF-8"), append);
	}

	public static void writeToFile(String fileName, String content)
			throws IOException {
		writeToFile(fileName, content, false);
	}

	public static void writeToFile(String fileName, String content,
			boolean append) throws IOException {
		// A null name is rejected before a File is built from it.
		if (fileName == null) {
			throw new IllegalArgumentException("No file name given");
		}
		writeToFile(new File(fileName), content, append);
	}

	public static void writeToFile(String fileName, byte[] content)
			throws IOException {
		if (fileName == null) {
			throw new IllegalArgumentException("No file name given");
		}
		writeToFile(new File(fileName), content);
	}

	public static void appendToFile(File file, String content)
			throws IOException, NullArgumentException {
		// Appends UTF-8 bytes, creating the file and its parents if needed.
		writeToFile(file, content, true);
	}

	public static void appendToFile(String fileName, String content)
			throws IOException {
		writeToFile(fileName, content, true);
	}

	public static String getMimeTypeFromFilename(String lowerCaseFileName) {
		// The result depends only on the name's extension, through the detector registered in the
		// static block.
		Collection<?> mimeTypesColl = MimeUtil.getMimeTypes(lowerCaseFileName);
		String mimeType;

		if (!mimeTypesColl.isEmpty()) {
			// Returns the first element in this Collection.
			Iterator<?> it = mimeTypesColl.iterator();
			MimeType mt = (MimeType) it.next();
			// Builds "media/subtype" from the first MimeType the collection's iterator yields.
			mimeType = mt.getMediaType() + "/" + mt.getSubType();
		} else {
			// When the extension detector finds nothing, the Java Activation default type map is
			// asked instead.
			mimeType = MimetypesFileTypeMap.getDefaultFileTypeMap()
					.getContentType(lowerCaseFileName);
		}
		return mimeType;
	}

	/**
	 * Searches recursively in the directory dir (and all of its subdirectories)
	 * for files that have one of the passed extensions.
	 * 
	 * If no extension is passed then all files will be taken into account.
	 * 
	 * @param dir
	 *            The directory to search in
	 * @param extensions
	 *            The extensions to filter files for
	 * @return A List of Files found for the specified extensions.
	 */
	public static List<File> listTreeFiles(File dir, String... extensions) {
		if ((dir == null) || (!dir.isDirectory())) {
			// This also ends the recursion: each entry that is not a matching file is passed back
			// in below, and a plain file returns an empty list here.
			return Collections.emptyList();
		}

		List<File> files = new LinkedList<File>();

		for (File entry : dir.listFiles()) {
			if (entry.isFile() && hasExtension(entry, extensions)) {
				files.add(entry);
				continue;
			}
			// Directories are searched recursively; non-matching files contribute nothing.
			files.addAll(listTreeFiles(entry, extensions));
		}
		return files;
	}

	private static boolean hasExtension(File file, String[] extensions) {
		// An empty varargs array means no filter, so every file matches.
		if (extensions.length == 0) {
			return true;
		}
		for (String extension : extensions) {
			// Matches against the whole path and is case-sensitive, with the extension given
			// without its dot: "xml" matches "a/b.xml" but not "a/b.XML".
			if (file.getPath().endsWith("." + extension)) {
				return true;
			}
		}
		return false;
	}

	public static boolean deleteFileOrDirectoriesRecursively(
			File fileOrDirectory) {
		// A path that does not exist is not a directory, so it reaches File.delete, which returns
		// false.
		if (fileOrDirectory.isDirectory()) {
			try {
				// Commons IO deletes the directory with all its contents; a failure is logged and
				// reported as false.
				org.apache.commons.io.FileUtils
						.deleteDirectory(fileOrDirectory);
				return true;
			} catch (IOException e) {
				LOGGER.warn(e.getMessage(), e);
				return false;
			}
		} else {
			return fileOrDirectory.delete();
		}
	}

	/**
	 * <p>
	 * This method will first check, whether the resource can be found by
	 * looking after the path in the classpath. If that fails, it will try to
	 * locate the file relative to the directory of the specified java class.
	 * </p>
	 */
	public static File getFile(Class<?> baseClass, String resourceName)
			throws IOException, NullArgumentException {
		ObjectUtils.checkNonNull(baseClass, resourceName);

		File f = null;
		Exception ex = null;
		// Tried in order: the class's own resource lookup, then the resource name joined onto the
		// class file's directory, then a lookup with the package path prefixed.
		URL url = baseClass.getResource(resourceName);
		if (url != null) {
			try {
				f = new File(url.toURI());
			} catch (URISyntaxException e) {
				f = new File(url.getPath());
			}
		} else {
			try {
				// No existence check is made here, so this branch yields a File for a path that
				// may not exist yet; only a thrown exception, such as for a class in a jar, leads
				// on to the third lookup.
				f = new File(getFileForClass(baseClass).getParentFile(),
						resourceName);
			} catch (Exception e) {
				ex = e;
			}
		}

		if (f == null) {
			// For FileUtil and "data/x.txt" this looks up "/com/zenvolor/util/io/data/x.txt".
			String urlResource = getResourceUrlAsString(baseClass,
					resourceName);
			URL url2 = baseClass.getResource(urlResource);
			if (url2 != null) {
				// FileUtils.toFile returns null for URLs that are not "file" URLs, leaving f null.
				f = FileUtils.toFile(url2);
			}
		}

		if (f == null) {
			throw new IOException("Did not find file for class '"
					+ baseClass.getName() + "' and path '" + resourceName + "'",
					ex);
		}

		return f;
	}
	
	public static String getResourceUrlAsString(Class<?> clazz) {
		Package classPackage = clazz.getPackage();

		// For example, com.zenvolor.util.io gives "/com/zenvolor/util/io". getPackage can return
		// null for the default package, which throws here.
		return "/"+classPackage.getName().replaceAll("\\.", "/");
	}
	
	public static String getResourceUrlAsString(Class<?> clazz, String resourceName) {
		// For FileUtil and "x.bin" this gives "/com/zenvolor/util/io/x.bin".
		return getResourceUrlAsString(clazz)+"/"+resourceName;
	}

	public static String getFileFromClasspathAsString(Class<?> clazz, String resource) throws IOException {
		URL url = getResourceUrl(clazz, resource);

		// getResourceUrl throws IOException if the resource is missing, and the content is decoded
		// as UTF-8.
		return IOUtils.toString(url, "UTF-8");

	}

	/** Returns the filecontent of the given classpath resource, located
	 * by using FileUtil.getResourceUrl().
	 */
	public static String getFileFromClasspathAsString(String resource) throws IOException {
		// A null class makes getResourceUrl use the context class loader.
		URL url = getResourceUrl(null, resource);
		return IOUtils.toString(url, "UTF-8");
	}

	public static String getResourceWithOtherExtension(String resource, String extension) {

		// FilenameUtils.getPath leaves out any prefix such as a leading "/", so "/dir/a.txt" with
		// "xml" gives "dir/a.xml".
		String fullName = FilenameUtils.getName(resource);
		String directory = FilenameUtils.getPath(resource);
		String oldExtension = FilenameUtils.getExtension(resource);

		// The old extension is used as a regular expression and every match in the name is
		// replaced; a name with no dot is returned unchanged.
		fullName = fullName.replaceAll("\\." + oldExtension, "\\." + extension);

		return directory + fullName;
	}

	/** Returns a File object for the given resource, automatically decoding its url,
	 * if it has white spaces. If no File object can be created from the URL, or the
	 * file does not exist, an IOException is thrown.
	 */
	public static File getFileFromClasspath(Class<?> clazz, String resource) throws IOException{
		
		// Get URL from resource
		URL url = getResourceUrl(clazz, resource);

		// Instantiate file on url
		File file = FileUtils.toFile(url);
		
		if(file == null){
			
			throw new IOException("Could not instantiate File from Url" +
					"'"+resource+"'"+url.getPath() +" "+
					"Please use FileUtil.getFileFromClasspathAsString() to read content String or use path of resource " +
					"with FileUtil.getResourceUrl | ");
		}
		if(!file.exists()){
			
			throw new IOException("File not exists for resource from classpath "+
					"'"+resource+"'"+file.getAbsolutePath());
		}

		return file;
	}
	
	/**
	 * With no class, the name is looked up through the context class loader, relative to the
	 * classpath root.
	 */
	public static File getFileFromClasspath(String resource) throws IOException{
		return getFileFromClasspath(null,resource);
	}
	
	/**
	 * Return the first file in a list of resource paths which is found in the classpath 
	 */
	public static File getFileFromClasspath(String[] possibleResources) throws IOException
	{
		File result = null;
		// The first candidate that resolves to an existing file wins; failures of the earlier ones
		// are discarded.
		for(String resource: possibleResources){
			try {
				result = getFileFromClasspath(resource);
				break;
			} catch (IOException e) {
				result = null;
			}
		}
		// Also reached for an empty array, since result stays null.
		if(result==null){
			throw new IOException("File not exists for resource from classpath: " +Arrays.toString(possibleResources));
		}
		return result;
	}

	public static String getExtensionFromFilename(String filename) {
		return FilenameUtils.getExtension(filename);
	}
	
	public static void writeToTempFile(String fileName, String extension, byte[] content,
			boolean append) throws IOException {
		// The name is used as the prefix, so it must be at least three characters long, and the
		// file is deleted on normal JVM exit.
		File tempFile = createTempFile(fileName, extension);
		
		writeToFile(tempFile, content, append);
	}

	public static File createTempFile(String prefix, String extension)
			throws IOException {

		File file = File.createTempFile(prefix == null ? "temp" : prefix,
				extension == null ? null : ("." + extension));
		// Deletion happens only on normal termination of the JVM.
		file.deleteOnExit();

		return file;
	}

	public static URL getResourceUrl(Class<?> clazz, String resource) throws IOException{
		URL url ;
		if(clazz == null){
			url = Thread.currentThread().getContextClassLoader().getResource(resource);
		}
		else
		{
			url = clazz.getResource(resource);
		}

		if(url == null){
			// A second try through the context class loader without the slash, because
			// class-loader names are root-relative: "/conf/x.xml" becomes "conf/x.xml".
			String resourceWithoutSlash = resource.replaceFirst("/", "");
			
			url = Thread.currentThread().getContextClassLoader().getResource(resourceWithoutSlash);
			if(url == null){
				throw new IOException("Did not find correct URL for resource from classpath '"+resource+"'");
			}
		}
		return url;
	}
	
	/**
	 * Return the path of the file relative to the given directory.
	 * The directory must be part of the files's path.
	 * E.g.
	 * - file path: "/var/temp/gen/test.txt"
	 * - directory: "/var/temp"
	 * - relative path: "/gen/test.txt"
	 */
	public static String getPathOfFileRelativeToDir(File f, File directory)
			throws IOException {
		// Canonical paths resolve "." and ".." and symbolic links before the two paths are
		// compared.
		String filePath = f.getCanonicalPath();
		String directoryPath = directory.getCanonicalPath();
		
		if (!filePath.startsWith(directoryPath)) {
			String errorMessage = "The directory <DIR_NAME> is not part of the file's path <FILE_PATH>.";
			errorMessage = errorMessage.replace("<DIR_NAME>", directoryPath);
			errorMessage = errorMessage.replace("<FILE_PATH>", filePath);
			throw new IllegalArgumentException(errorMessage);
		}

		// The result keeps the leading separator of the remainder.
		return filePath.replace(directoryPath, "");
	}

	public static Set<String> getResources(Class<?> clazz, String pattern) {
		return getResources(clazz, null, pattern);
	}
	
	public static Set<String> getResources(Class<?> clazz, String subPackage, String pattern) {
		String packageName = "";
		if(clazz != null) {
			 // FileUtil with subPackage "res/xml" gives the package name
			 // "com.zenvolor.util.io.res.xml".
			 packageName = clazz.getPackage().getName();
		}
		if (subPackage != null) {
			// Slashes in the subpackage are turned into dots so it can join the dotted package
			// name.
			subPackage = subPackage.replaceAll("/", "\\.");
			if (!packageName.isEmpty()) {
				 packageName += ".";
			 }
			 packageName += (subPackage);
		}
	    String packageNameSlash = packageName.replaceAll("\\.", "/");
	    // The slash form finds the classpath roots that contain the package directory, and the
	    // dotted prefix filter keeps only inputs under that package.
	    Configuration configuration = new ConfigurationBuilder()
	            .setScanners(new ResourcesScanner())
	            .setUrls(ClasspathHelper.forResource(packageNameSlash))
	            .filterInputsBy(new FilterBuilder.Include(FilterBuilder.prefix(packageName)));

	    Reflections reflection = new Reflections(configuration);
	    // The pattern is handed to Reflections as a regular expression.
	    return reflection.getResources(Pattern.compile(pattern));
	}

	public static Set<String> getResourcesWithExtensions(Class<?> clazz, String subPackage, String extension) {
		// For "xml" the pattern is ".*\\.xml"; the extension itself is read as a regular
		// expression.
		String pattern = ".*\\." + extension;
		return getResources(clazz, subPackage, pattern);
	}

	public static Set<String> getResourcesWithExtensions(String subPackage, String extension) {
		String pattern = ".*\\." + extension;
		return getResources(null, subPackage, pattern);
	}

	public static String getResourceAsStringFromUrl(URL url) throws IOException {

		return IOUtils.toString(url, "UTF-8");
	}

	public static String getFileName(String resource) {

		// Gives the name without directory or extension, so "dir/a.txt" gives "a".
		return FilenameUtils.getBaseName(resource);
	}

	public static String getFileName(URL url) throws UnsupportedEncodingException {

		// Decodes the URL's file part first, so "/x/my%20file.txt" gives "my file".
		String fileName = URLDecoder.decode(url.getFile(), "UTF-8");
		return getFileName(fileName);
	}
	
	public static File createTempDir() {

		File tempDir = Files.createTempDir();
		// File.deleteOnExit only removes an empty directory, so the directory stays if it still
		// holds files at exit.
		tempDir.deleteOnExit();
		return tempDir;
	}
}
