package com.velreren.tv.client.feature.favorite;

import com.velreren.tv.client.Result;
import com.velreren.tv.client.data.Media;

import java.util.List;

/**
 * The interface of handle favorite task.
 */
public interface FavoriteManager {

    /** Start task. */
    void start();

    /** If the task is running now. */
    boolean isRunning();

    /** Stop task. */
    void stop();

    /**
     * Set favorite change listener.
     * @param listener favorite change listener
     */
    void setOnFavoriteChangedListener(OnFavoriteChangedListener listener);

    /**
     * Delete favorite of anonymous.
     * @param media Media instance
     * @return result code
     */
    int deleteAnonymousFavorite(Media media);

    /**
     * Clear favorite of anonymous.
     * @return result code
     */
    int clearAnonymousFavorite();

    /**
     * Get favorite list.
     * @param sortType sort type
     * @return Media list.
     */
    Result<List<Media>> getFavoriteList(int sortType);

    /**
     * Delete favorite.
     * @param media Media instance
     * @return result code
     */
    int deleteFavorite(Media media);

    /**
     * Clear favorite.
     * @return result code
     */
    int clearFavorite();
}
