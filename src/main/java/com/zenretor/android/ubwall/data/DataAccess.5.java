package com.zenretor.android.ubwall.data;

import android.bluetooth.BluetoothDevice;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.ExifInterface;
import android.net.Uri;
import android.provider.MediaStore.Images;
import android.view.View;

import com.zenretor.android.ubwall.R;
import com.zenretor.android.ubwall.data.Profile.Session;
import com.zenretor.android.ubwall.data.providers.BLEProvider;
import com.zenretor.android.ubwall.data.providers.BLEProvider.IBLEDeviceInfoListener;
import com.zenretor.android.ubwall.data.providers.BLEProvider.IBLEDeviceUnlockListener;
import com.zenretor.android.ubwall.data.providers.BLEProvider.IBLEIMSIListener;
import com.zenretor.android.ubwall.data.providers.BLEProvider.IBLEModeListener;
import com.zenretor.android.ubwall.data.providers.BLEProvider.IBLEUpgradeListener;
import com.zenretor.android.ubwall.data.providers.BLEProvider.IBLEUpgradeResultListener;
import com.zenretor.android.ubwall.data.providers.FileProvider;
import com.zenretor.android.ubwall.data.providers.ImageCacheProvider;
import com.zenretor.android.ubwall.data.providers.ImageCacheProvider.CacheTime;
import com.zenretor.android.ubwall.data.providers.JSONProvider;
import com.zenretor.android.ubwall.data.providers.PreferenceProvider;
import com.zenretor.android.ubwall.data.providers.PreferenceProvider.PreferenceType;
import com.zenretor.android.ubwall.data.providers.WebProvider;
import com.zenretor.android.ubwall.lib.Result;
import com.zenretor.android.ubwall.lib.Size;
import com.zenretor.android.ubwall.lib.UbWallResult;
import com.zenretor.android.ubwall.lib.UbWallResult.UBWALLCODE;
import com.zenretor.android.ubwall.lib.Worker;
import com.zenretor.android.ubwall.lib.Worker.IThreadFunction;
import com.zenretor.android.ubwall.lib.WorkerFunnel;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class DataAccess {

	public interface IAuthenticator {
		public void onLoginNeeded();
	}

	public interface IImageFetcher {
		public void onBitmapReady(View iv, Bitmap b);
	}

	public interface IBitmapFetcher {
		public void onBitmapReady(Bitmap b);
	}

	public enum IMAGETYPE {
		THUMBNAIL, BACKDROP, NORMAL
	}

	/**
	 * All providers are created with this object and never replaced.
	 */
	private ImageCacheProvider imageProvider = new ImageCacheProvider(Configuration.getAppContext());
	private FileProvider fileProvider = new FileProvider();
	private PreferenceProvider prefProvider = new PreferenceProvider();
	private WebProvider webProvider = new WebProvider();
	private JSONProvider jsonProvider = new JSONProvider();
	private BLEProvider bleProvider = new BLEProvider();

	private WorkerFunnel funnelCachedImages = new WorkerFunnel(3);
	private WorkerFunnel funnelWebImages = new WorkerFunnel(3);

	private ArrayList<DeviceType> deviceTypes = null;

	private Object lockObjectAuthenticator = new Object();
	private HashMap<Object, IAuthenticator> listenersAuthenticators = new HashMap<>();

	/**
	 * Metodo para invalidar la sesion actual del perfil y guardar el perfil.
	 */
	private void resetSession() {

		Profile profile = getMyProfile();
		if (profile != null) {
			profile.setSession(null);
			saveProfile(profile);
		}
	}



	/**
	 * Profile Handlers
	 * *
	 */

	private Profile profile = null;

	/**
	 * Returns SUCCESS when there is no profile (after asking listeners to log in) and when the
	 * user logged out explicitly. A re-login is tried only when the session is missing and the
	 * user did not log out.
	 */
	private UBWALLCODE checkSession() {

		UBWALLCODE ret = UBWALLCODE.SUCCESS;
		Profile profile = getMyProfile();
		if (profile != null) {

			Session session = profile.getSession();
			if (session == null && true != profile.isLoggedOut()) {
				// Si la sesion no es valida intenta reestablecer la sesion.
				ret = (UBWALLCODE)loginWorker.StartWork(profile);
			}
		} else {

			// Si el perfil no existe solicita un nuevo login
			triggerAuthenticator();
		}

		return ret;
	}



	/**
	 * Same lazy profile load as getMyProfile, plus a one-time load of the device types.
	 * deviceTypes stays null after a failed or non-list result, so the load is retried on every
	 * call.
	 */
	private Profile getCurrentProfile() {

		if (profile == null) {

			// Load session
			String jsonProfile = (String)prefProvider.getPreference(PreferenceType.PROFILE);

			// If parsing fails, profile stays null and the stored JSON is parsed again on the next
			// call.
			try {
				profile = new Profile(jsonProfile);
			} catch (Exception ex) {
			}
		}
		
		// Load device types
		if (deviceTypes == null) {
			UbWallResult result = getAllUbWallDeviceTypes();
			if (result.getCode() == UBWALLCODE.SUCCESS
					&& result.getData() != null
					&& result.getData() instanceof ArrayList<?>) {
				deviceTypes = (ArrayList<DeviceType>) result.getData();
			}
		}

		return profile;
	}

	public Profile getMyProfile() {
		
		if (profile == null) {

			// Load session
			String jsonProfile = (String)prefProvider.getPreference(PreferenceType.PROFILE);

			try {
				profile = new Profile(jsonProfile);
			} catch (Exception ex) {
			}
		}
		
		return profile;
	}

	/**
	 * The cached profile is replaced before serializing, so the in-memory copy changes even when
	 * storing fails and false is returned.
	 */
	private boolean saveProfile(Profile profile) {

		boolean ret = true;
		this.profile = profile;

		try {

			String jsonProfile = profile.toJSONObject().toString();

			prefProvider.setPreference(PreferenceType.PROFILE, jsonProfile);

		} catch (Exception ex) {

			ret = false;
		}

		return ret;
	}

	/**
	 * Método para reiniciar el profile del usuario.
	 * @param storeAll identifica si todos los datos guardados deben ser eliminados.
	 * @return regresa true en caso de que el proceso se complete, falso en caso contrario.
	 */
	private boolean resetProfile(boolean storeAll) {
		boolean ret = true;

		if (profile != null) {
			if (profile != null) {
				profile.reset();
			}
		}

		if (storeAll) {
			try {
				prefProvider.setPreference(PreferenceType.GCMREGID, null);

				String jsonProfile = "";
				if (profile != null) {
					jsonProfile = profile.toJSONObject().toString();
				}
				prefProvider.setPreference(PreferenceType.PROFILE, jsonProfile);
			} catch (Exception ex) {
				ret = false;
			}
		}
		return ret;
	}

	/**
	 * Operacion para integrar un objeto para recibir el evento de solicitud de autenticacion.
	 *
	 * @param key      indica el identificador del objeto que hace la solicitud.
	 * @param listener indica la interfaz de respuesta.
	 */
	public void addAuthenticator(Object key, IAuthenticator listener) {

		synchronized (lockObjectAuthenticator) {
			if (listenersAuthenticators.containsKey(key)) {
				listenersAuthenticators.remove(key);
			}
			listenersAuthenticators.put(key, listener);
		}
	}

	/**
	 * Operacion para eliminar un objeto de la recepcion de evento de solicitud de autenticacion.
	 *
	 * @param key identifica el objeto que hizo la solicitud.
	 */
	public void removeAuthenticator(Object key) {
		synchronized (lockObjectAuthenticator) {
			if (listenersAuthenticators.containsKey(key)) {
				listenersAuthenticators.remove(key);
			}
		}
	}

	/**
	 * Metodo para notificar a los objetos registrado sobre una solicitud de autenticacion de sesion.
	 */
	private void triggerAuthenticator() {

		synchronized (lockObjectAuthenticator) {
			Profile profile = getMyProfile();
			if (profile == null || !profile.isLoggedOut()) {
				for (Map.Entry<Object, IAuthenticator> entry : listenersAuthenticators
						.entrySet()) {
					try {

						IAuthenticator authenticator = entry.getValue();
						authenticator.onLoginNeeded();

					} catch (RuntimeException rex) {
					} catch (Exception ex) {
					}
				}
			}

			if (profile != null) {
				resetProfile(true);
			}
		}
	}




	/**
	 * Web Images
     **/

	public String getUbWallPicturesPath() {
		return imageProvider.getUbWallPicturesPath();
	}

	/**
	 * Returns the path of the scaled image, or null when the lookup or scaling throws. A non-null
	 * URI takes precedence over currentImagePath.
	 */
	public String downScaleImage(Uri image, String currentImagePath, int maxHeight,
								 int maxWidth) {

		String path = null;
		int orientation = 0;

		// Obtiene el contexto actual de la aplicacion
		Context c = Configuration.getAppContext();
		if (image != null) {

			// Si la informacion de la imagen fue entregada por medio de una 
			// uri entonces se inspecciona para obtener la ruta del archivo
			// y su orientacion, y se redimensiona la imagen.

			String[] columns = {Images.Media.DATA, Images.Media.ORIENTATION};

			ContentResolver cResolver = c.getContentResolver();
			try {
				Cursor cursor = cResolver.query(image, columns, null, null,
						null);
				cursor.moveToFirst();

				int filePathColumnIndex = cursor.getColumnIndex(columns[0]);
				int orientationColumnIndex = cursor.getColumnIndex(columns[1]);

				String filePath = cursor.getString(filePathColumnIndex);

				orientation = cursor.getInt(orientationColumnIndex);

				path = imageProvider.downScaleImage(c, filePath, orientation,
						maxHeight, maxWidth);
				cursor.close();

			} catch (Exception ex) {
				// Se ignora la excepcion ya que la imagen no se pudo cargar desde la media gallery
			}

		} else {

			// Sin uri se utiliza la ruta del archivo actual; la orientacion
			// se obtiene de los datos EXIF antes de redimensionar la imagen.

			try {
				File imageFile = new File(currentImagePath);

				ExifInterface exif = new ExifInterface(imageFile.getAbsolutePath());
				int exifOrientation = exif.getAttributeInt(
						ExifInterface.TAG_ORIENTATION,
						ExifInterface.ORIENTATION_NORMAL);

				// Maps EXIF codes to degrees, e.g. ORIENTATION_ROTATE_90 becomes 90. Flips,
				// transposes and unknown values keep 0.
				switch (exifOrientation) {
					case ExifInterface.ORIENTATION_ROTATE_90:
						orientation = 90;
						break;

					case ExifInterface.ORIENTATION_ROTATE_180:
						orientation = 180;
						break;

					case ExifInterface.ORIENTATION_ROTATE_270:
						orientation = 270;
						break;
				}

				path = imageProvider.downScaleImage(c, currentImagePath,
						orientation, maxHeight, maxWidth);

			} catch (Exception ex) {
				// Se ignora la excepcion ya que la imagen no se pudo cargar desde el archivo
			}
		}

		return path;
	}


	/**
	 * Operation to upload a user picture to the account configured.
	 *
	 * @param imagePath specifies the image path to upload.
	 * @return returns the operation result that specifies whenever the upload response was successful.
	 */
	public UbWallResult uploadUserPic(String imagePath) {
		UbWallResult result = new UbWallResult(UBWALLCODE.ERROR);

		Profile profile = getCurrentProfile();
		if (profile != null && profile.getSession() != null && profile.getSession().getKey() != null) {
			Result res = webProvider.uploadUserImage(profile.getUsername(), imagePath, profile.getSession().getKey());

			if (res.getCode() == Result.CODE.SUCCESS) {
				result = jsonProvider.parseResult(res.getResponse());
			} else {
				result.setCode(translateWebManagerCode(res.getCode()));
			}
		}

		return result;
	}

	/**
	 * Operation to upload a device image.
	 *
	 * @param deviceID    specifies the device tied to the image to upload.
	 * @param deviceClass specifies the device class tied to the image to upload.
	 * @param imagePath   specifies the image path required to be uploaded.
	 * @return returns the operation result that specifies whenever the upload response was successful.
	 */
	public UbWallResult uploadDevicePic(long deviceID, String deviceClass, String imagePath) {
		UbWallResult result = new UbWallResult(UBWALLCODE.ERROR);

		Profile profile = getCurrentProfile();
		if (profile != null && profile.getSession() != null && profile.getSession().getKey() != null) {
			Result res = webProvider.uploadDeviceImage(profile.getUsername(), String.valueOf(deviceID), deviceClass, imagePath, profile.getSession().getKey());

			if (res.getCode() == Result.CODE.SUCCESS) {
				result = jsonProvider.parseResult(res.getResponse());
			} else {
				result.setCode(translateWebManagerCode(res.getCode()));
			}
		}

		return result;
	}

	/**
	 * Operation to upload an image tied to the group specified.
	 *
	 * @param groupID   specifies the group to upload the image.
	 * @param imagePath specifies the image path to upload.
	 * @return returns the operation result that specifies whenever the upload response was successful.
	 */
	public UbWallResult uploadGroupPic(long groupID, String imagePath) {
		UbWallResult result = new UbWallResult(UBWALLCODE.ERROR);

		Profile profile = getCurrentProfile();
		if (profile != null && profile.getSession() != null && profile.getSession().getKey() != null) {
			Result res = webProvider.uploadGroupImage(profile.getUsername(), String.valueOf(groupID), imagePath, profile.getSession().getKey());

			if (res.getCode() == Result.CODE.SUCCESS) {
				result = jsonProvider.parseResult(res.getResponse());
			} else {
				result.setCode(translateWebManagerCode(res.getCode()));
			}
		}

		return result;
	}

	
	/**
	 * Operation for retrieving an image extending a view and with the specified dimensions and type.
	 *
	 * @param view     specifies the view to extend with the image retrieved.
	 * @param imageURL specifies the image url to retrieve.
	 * @param size     specifies the dimensions desired.
	 * @param imgType  specifies the image type desired.
	 * @param iFetcher specifies a listener for events regarding the image retrieving process.
	 */
	public void getImage(final View view, final String imageURL, final Size size, final IMAGETYPE imgType, final boolean isBlackAndWhite, final IImageFetcher iFetcher) {

		// The seed tags the view with this request's start time; a result is delivered only while
		// the view still carries the same tag. If the view is reused for another URL at 1005 ms
		// after a request at 1000 ms, the earlier result finds 1005 and is dropped.
		final long seed = new Date().getTime();
		view.setTag(seed);

		// This overload caches for two days, or a week for thumbnails, while the other overloads
		// use a week, or two weeks for thumbnails.
		CacheTime cTime = CacheTime.TWODAYS;
		if (imgType == IMAGETYPE.THUMBNAIL) {
			cTime = CacheTime.WEEK;
		}

		final CacheTime cacheTime = cTime;

		// A null URL returns without ever calling the listener. A cache miss followed by a failed
		// download also never calls it.
		if (imageURL != null) {

			final String fileName = fileProvider.getFileName(imageURL);

			// The ordinal (THUMBNAIL 0, BACKDROP 1, NORMAL 2) is sent to both caches as the source
			// type, so reordering IMAGETYPE changes the value each type sends.
			Bitmap b = getBitmapFromMemCache(imageURL, size, imgType.ordinal());
			if (b == null) {

				// Disk lookups run in the cached-image funnel. On a miss, the worker queues the
				// download in the web funnel and returns without downloading itself.
				funnelCachedImages.addWorker(new Worker(new IThreadFunction() {

					@Override
					public Object doWork() {

						// Obtiene el bitmap desde el cache existente
						Bitmap b = imageProvider.getCachedImage(Configuration.getAppContext(), fileName, cacheTime, size,
								imgType.ordinal());
						if (b != null) {
							// The colour bitmap from the disk cache is discarded and the
							// memory-cache copy is converted instead. Images that have to be
							// downloaded reach the listener in colour, because the web path takes
							// no black-and-white flag.
							if (isBlackAndWhite) {
								b = getImageFromMemory(imageURL, size, imgType, isBlackAndWhite);
							}
							triggerBitmapReadyOnUIThread(seed, view, b, iFetcher);

							try {
								// Keeps this worker busy for 100 ms after posting the result; an
								// interruption only ends the pause early.
								Thread.sleep(100);
							} catch (Exception ex) {
							}
						} else {

							// Si no se encontro la imagen en el cache entonces
							// se debe obtener de la web...

							getImageFromWeb(view, fileName, imageURL, size, imgType, cacheTime, seed, iFetcher);
						}
						return null;
					}
				}));
			} else {
				if (isBlackAndWhite) {
					b = getImageFromMemory(imageURL, size, imgType, isBlackAndWhite);
				}
				triggerBitmapReadyOnUIThread(seed, view, b, iFetcher);
			}
		}
	}

	/**
	 * Operation to retrieve an image class compatible to android's views with the specified dimensions and type.
	 *
	 * @param view     specifies the view to extend with the image retrieved.
	 * @param imageURL specifies the image url to extend.
	 * @param size     specifies the dimensions required.
	 * @param imgType  specifies the image type required.
	 * @param iFetcher specifies a listener for the event fired.
	 */
	public void getImage(final View view, final String imageURL, final Size size, final IMAGETYPE imgType, final IImageFetcher iFetcher) {

		final long seed = new Date().getTime();
		view.setTag(seed);

		CacheTime cTime = CacheTime.WEEK;
		if (imgType == IMAGETYPE.THUMBNAIL) {
			cTime = CacheTime.TWOWEEKS;
		}

		final CacheTime cacheTime = cTime;

		if (imageURL != null) {

			final String fileName = fileProvider.getFileName(imageURL);

			Bitmap b = getBitmapFromMemCache(imageURL, size, imgType.ordinal());

			if (b == null) {

				funnelCachedImages.addWorker(new Worker(new IThreadFunction() {

					@Override
					public Object doWork() {
						// Obtiene el bitmap desde el cache existente
						Bitmap b = imageProvider.getCachedImage(
								Configuration.getAppContext(), fileName,
								cacheTime, size, imgType.ordinal());
						if (b != null) {

							triggerBitmapReadyOnUIThread(seed, view, b, iFetcher);

							try {
								Thread.sleep(100);
							} catch (Exception ex) {
							}

						} else {

							// Si no se encontro la imagen en el cache entonces
							// se debe obtener de la web...
							getImageFromWeb(view, fileName, imageURL, size,
									imgType, cacheTime, seed, iFetcher);

						}

						return null;
					}
				}));

			} else {
				triggerBitmapReadyOnUIThread(seed, view, b, iFetcher);
			}
		}
	}

	/**
	 * Operation to retrieve an image and build a bitmap for processing requirements.
	 *
	 * @param imageURL specifies the image URL to fetch.
	 * @param size     specifies the image dimensions desired.
	 * @param imgType  specifies the image type desired.
	 * @param iFetcher specifies a listener for the event fired.
	 */
	public void getImage(final String imageURL, final Size size, final IMAGETYPE imgType, final IBitmapFetcher iFetcher) {

		CacheTime cTime = CacheTime.WEEK;
		if (imgType == IMAGETYPE.THUMBNAIL) {
			cTime = CacheTime.TWOWEEKS;
		}

		final CacheTime cacheTime = cTime;

		if (imageURL != null) {

			final String fileName = fileProvider.getFileName(imageURL);

			Bitmap b = getBitmapFromMemCache(imageURL, size, imgType.ordinal());

			if (b == null) {

				funnelCachedImages.addWorker(new Worker(new IThreadFunction() {

					@Override
					public Object doWork() {
						// Obtiene el bitmap desde el cache existente
						Bitmap b = imageProvider.getCachedImage(
								Configuration.getAppContext(), fileName,
								cacheTime, size, imgType.ordinal());
						if (b != null) {

							triggerBitmapReadyOnUIThread(b, iFetcher);

							try {
								Thread.sleep(100);
							} catch (Exception ex) {
							}

						} else {

							// Si no se encontro la imagen en el cache entonces
							// se debe obtener de la web...
							getImageFromWeb(fileName, imageURL, size,
									imgType, cacheTime, iFetcher);

						}

						return null;
					}
				}));

			} else {
				triggerBitmapReadyOnUIThread(b, iFetcher);

			}
		}
	}

	/**
	 * Operation to preload an image into the cache, downloading it when it is not cached yet.
	 *
	 * @param imageURL specifies the image URL to fetch.
	 * @param imgType  specifies the image type desired.
	 */
	public void getImage(final String imageURL, final IMAGETYPE imgType) {

		CacheTime cTime = CacheTime.WEEK;
		if (imgType == IMAGETYPE.THUMBNAIL) {
			cTime = CacheTime.TWOWEEKS;
		}

		final CacheTime cacheTime = cTime;

		if (imageURL != null) {

			final String fileName = fileProvider.getFileName(imageURL);

			Bitmap b = getBitmapFromMemCache(imageURL, null, imgType.ordinal());

			if (b == null) {

				b = imageProvider.getCachedImage(
						Configuration.getAppContext(), fileName,
						cacheTime, null, imgType.ordinal());
				if (b == null) {
					// Si no se encontro la imagen en el cache entonces
					// se debe obtener de la web...
					getImageFromWeb(fileName, imageURL, null, imgType, cacheTime, null);
				}
			}
		}
	}

	/**
	 * Operation for extracting a bitmap stored into a static cache of memory requested.
	 *
	 * @param imageURL specifies the image url to fetch from memory.
	 * @param size     specifies the image dimension desired.
	 * @param imgType  specifies the image type desired.
	 * @return Retorna un bitmap con la información de la imagen encontrada.
	 */
	public Bitmap getImageFromMemory(final String imageURL, final Size size, final IMAGETYPE imgType) {
		return getBitmapFromMemCache(imageURL, size, imgType.ordinal());
	}

	/**
	 * Operation for extracting a bitmap stored into a static cache of memory requested.
	 *
	 * @param imageURL specifies an image url to retrieve.
	 * @param size     specifies the image size desired.
	 * @param imgType  specifies the image type desired.
	 * @return returns a bitmap with the requested image.
	 */
	public Bitmap getImageFromMemory(final String imageURL, final Size size, final IMAGETYPE imgType, final boolean isBlackAndWhite) {
		Bitmap b = getImageFromMemory(imageURL, size, imgType);

		if (isBlackAndWhite) {
			b = imageProvider.convertColorIntoBlackAndWhiteImage(b);
		}

		return b;
	}

	/**
	 * Nothing is delivered when there is no app handler. The tag check runs on the handler's
	 * thread, after any later request has retagged the view.
	 */
	private void triggerBitmapReadyOnUIThread(final long key, final View view,
											  final Bitmap b, final IImageFetcher iFetcher) {

		if (Configuration.getAppHandler() != null) {

			Configuration.getAppHandler().post(new Runnable() {

				@Override
				public void run() {

					try {

						// A tag that is not a Long, or was cleared, throws here; the exception is
						// swallowed and the callback is skipped.
						long seed = (Long) view.getTag();
						if (seed == key) {
							if (iFetcher != null) {
								iFetcher.onBitmapReady(view, b);
							}
						}
					} catch (Exception ex) {

					}
				}
			});

		}
	}

	private void triggerBitmapReadyOnUIThread(final Bitmap b,
											  final IBitmapFetcher iFetcher) {

		if (Configuration.getAppHandler() != null) {

			Configuration.getAppHandler().post(new Runnable() {

				@Override
				public void run() {

					try {

						if (iFetcher != null) {
							iFetcher.onBitmapReady(b);
						}
					} catch (Exception ex) {

					}
				}
			});

		}
	}

	private void getImageFromWeb(final View view, final String fileName,
								 final String url, final Size size, final IMAGETYPE imgType,
								 final CacheTime cacheTime, final long key,
								 final IImageFetcher iFetcher) {

		funnelWebImages.addWorker(new Worker(new IThreadFunction() {

			@Override
			public Object doWork() {

				String imageURL = url;
				int sourceType = imgType.ordinal();

				// Descarga la imagen obtenida
				InputStream iStream = null;
				// A null stream means the download failed; the listener is not called and nothing
				// is cached.
				if (webProvider != null) {
					iStream = webProvider.downloadImage(imageURL);
				}

				if (iStream != null) {

					// Escribe el stream recibido en la cache correspondiente
					Bitmap b = imageProvider.writeCachedImage(
							Configuration.getAppContext(), iStream,
							fileName, cacheTime, size, sourceType);

					// A null bitmap from writing the cache is also not reported. The stream is
					// still closed, and any error from closing is ignored.
					if (b != null) {

						// Notifica la imagen descargada
						triggerBitmapReadyOnUIThread(key, view, b, iFetcher);
					}

					// Cierra el flujo de datos
					try {
						iStream.close();
					} catch (Exception ex) {

					}
				}

				return null;
			}
		}));
	}

	private void getImageFromWeb(final String fileName,
								 final String url, final Size size, final IMAGETYPE imgType,
								 final CacheTime cacheTime, final IBitmapFetcher iFetcher) {

		funnelWebImages.addWorker(new Worker(new IThreadFunction() {

			@Override
			public Object doWork() {

				String imageURL = url;
				int sourceType = imgType.ordinal();

				// Descarga la imagen obtenida
				InputStream iStream = null;
				if (webProvider != null) {
					iStream = webProvider.downloadImage(imageURL);
				}

				if (iStream != null) {

					// Escribe el stream recibido en la cache correspondiente
					Bitmap b = imageProvider.writeCachedImage(
							Configuration.getAppContext(), iStream,
							fileName, cacheTime, size, sourceType);

					if (b != null) {

						// Notifica la imagen descargada
						triggerBitmapReadyOnUIThread(b, iFetcher);
					}

					// Cierra el flujo de datos
					try {
						iStream.close();
					} catch (Exception ex) {

					}
				}

				return null;
			}
		}));
	}

	/**
	 * The memory cache is keyed by the file name derived from the URL together with the container
	 * size and source type.
	 */
	private Bitmap getBitmapFromMemCache(String src, Size containerSize, int source) {

		String fileName = fileProvider.getFileName(src);

		return imageProvider.getMemCachedImage(fileName, containerSize, source);
	}

	/**
	 * Only authentication, no-network and session-expired failures keep their meaning; every other
	 * web code becomes ERROR.
	 */
	private UBWALLCODE translateWebManagerCode(Result.CODE code) {
		UBWALLCODE sCode = UBWALLCODE.ERROR;

		if (code == Result.CODE.AUTHERROR) {
			sCode = UBWALLCODE.AUTHERROR;
		} else if (code == Result.CODE.NODATANETWORK) {
			sCode = UBWALLCODE.NODATANETWORK;
		} else if (code == Result.CODE.SESSIONEXPIRED) {
			sCode = UBWALLCODE.SESSIONEXPIRED;
		}

		return sCode;
	}

	/**
	 * Preferences
	 * *
	 */
	public void setPreference(PreferenceType pType, Object pVal) {

		prefProvider.setPreference(pType, pVal);
	}

	public Object getPreference(PreferenceType pType) {

		return prefProvider.getPreference(pType);
	}

	public String getPreference(String prefName) {

		return prefProvider.getString(prefName);
	}

	public void setPreference(String prefName, String prefVal) {

		prefProvider.setString(prefName, prefVal);
	}

	/**
	 * Bluetooth Low energy
	 * *
	 */

	/**
	 * Operation for starting a scan for Bluetooth LE devices.
	 *
	 * @param listener   specifies a listener for the scan events.
	 * @param timeScan specifies the scan time.
	 * @return returns the scan start result reported by the provider.
	 */
	public boolean startBLEScan(BLEProvider.IBLEScanner listener, int timeScan) {
		return bleProvider.startScan(Configuration.getAppContext(), listener, timeScan);
	}

	/**
	 * Operation to identify whenever the Bluetooth service is supported.
	 *
	 * @return returns true if the Bluetooth is supported.
	 */
	public boolean isBLESupported() {
		boolean ret = false;
		ret = bleProvider.isSupported();
		return ret;
	}

	/**
	 * Operation for reading the device information.
	 *
	 * @param device specifies the device to read.
	 * @param listener specifies a listener for the events fired by the operation performed.
	 */
	public void readBLEDeviceInfo(BluetoothDevice device, IBLEDeviceInfoListener listener) {

		// Error 400 means BLE is not supported and 402 means no device was given. The listener may
		// be null, in which case failures are silent.
		if (isBLESupported()) {
			if (device != null) {
				bleProvider.readDeviceInfo(Configuration.getAppContext(), device, listener);
			} else if (listener != null) {
				listener.onError(402, R.string.ble_errdeviceconnect);
			}
		} else if (listener != null) {
			listener.onError(400, R.string.ble_errnotsupported);
		}
	}

	/**
	 * Operation for reading the IMSI associated to a Bluetooth device.
	 *
	 * @param device   specifies the device to read.
	 * @param listener specifies a listener for the receive operation executed.
	 */
	public void readBLEDeviceIMSI(BluetoothDevice device, IBLEIMSIListener listener) {
		if (isBLESupported()) {
			if (device != null) {
				bleProvider.readDeviceIMSI(Configuration.getAppContext(), device, listener);
			} else if (listener != null) {
				listener.onError(402, R.string.ble_errdeviceconnect);
			}
		} else if (listener != null) {
			listener.onError(400, R.string.ble_errnotsupported);
		}
	}

	/**
	 * Operation for reading the current mode.
	 *
	 * @param device   specifies the device to read.
	 * @param listener specifies a listener for the receive operation execute.
	 */
	public void readBLEDeviceMode(BluetoothDevice device, IBLEModeListener listener) {
		if (isBLESupported()) {
			if (device != null) {
				bleProvider.checkDeviceMode(Configuration.getAppContext(), device, listener);
			} else if (listener != null) {
				listener.onError(402, R.string.ble_errdeviceconnect);
			}
		} else if (listener != null) {
			listener.onError(400, R.string.ble_errnotsupported);
		}

	}

	/**
	 * Operation for unlocking a BLE device.
	 *
	 * @param device   specifies the device to unlock.
	 * @param listener specifies a listener that handles the operations events.
	 */
	public void unlockBLEDevice(BluetoothDevice device, IBLEDeviceUnlockListener listener) {
		if (isBLESupported()) {
			if (device != null) {
				bleProvider.unlockDevice(Configuration.getAppContext(), device, listener);
			} else if (listener != null) {
				listener.onError(402, R.string.ble_errdeviceconnect);
			}
		} else if (listener != null) {
			listener.onError(400, R.string.ble_errnotsupported);
		}
	}

	/**
	 * Operación para actualizar el software de un dispositivo remoto vía ble.
	 *
	 * @param macAddress Dirección MAC del dispositivo remoto.
	 * @param fUpdate Instancia con la información del software a actualizar.
	 * @param listener Instancia para monitorear el proceso de actualización del dispositivo.
	 */
	public void updateBLEDevice(String macAddress, FirmwareUpdate fUpdate, IBLEUpgradeListener listener) {
		// Unlike the read operations, the MAC address is handed to the provider without a null
		// check.
		if (isBLESupported()) {
			bleProvider.upgradeDevice(Configuration.getAppContext(), macAddress, fUpdate, listener);
		} else {
			if (listener != null) {
				listener.onError(400, R.string.ble_errnotsupported);
			}

		}
	}

	/**
	 * Operación para validar el resultado de un comando de actualización de firmware.
	 *
	 * @param context Contexto asociado a la aplicación.
	 * @param macAddress Dirección MAC del dispositivo de bluetooth.
	 * @param listener Instancia para monitorear el proceso de actualización del dispositivo.
	 */
	public void checkUpdateResult(Context context, String macAddress, IBLEUpgradeResultListener listener) {
		// Uses the caller's context rather than the application context used by the other BLE
		// operations.
		if (isBLESupported()) {
			bleProvider.checkUpgradeResult(context, macAddress, listener);
		} else {
			if (listener != null) {
				listener.onError(400, R.string.ble_errnotsupported);
			}

		}
	}

}
