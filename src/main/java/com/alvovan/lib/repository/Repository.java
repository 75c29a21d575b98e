/*
 * Holds the single game repository, which wraps SettingsWrapper (games and downloads) and
 * publishes a loading state to observers through StateObservable. Construction prepares
 * PlayForeverManager and subscribes to the settings wrapper. On first start or a version change it
 * also subscribes to each pre-installed asset archive. In update, a failed archive sets an error
 * and LoadingFAILED; once no assets are loading, the state is worked out again from every game.
 * Lookups run over copies of the game list returned by getItems.
 */
package com.alvovan.lib.repository;

import android.content.Context;
import android.util.Log;

import com.alvovan.lib.player.PlayForeverManager;
import com.alvovan.lib.repository.model.AssetsGameArchive;
import com.alvovan.lib.repository.model.Game;
import com.alvovan.lib.repository.model.GameMetaInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

public class Repository extends StateObservable implements Observer {

    public enum ErrorType {
        NO_ERROR,
        UNKNOWN,
        ASSETS_EMPTY,
    }

    static String SRC_FOLDER = "PreInstalledAlbums";

    /**
     * Set by initWithContext and cleared by finilize; getInstance returns null outside that span.
     */
    private static Repository sharedRepository;

    private SettingsWrapper settingWrapper;

    /**
     * Becomes ASSETS_EMPTY when no pre-installed archive is listed and UNKNOWN when an archive
     * fails; nothing here sets it back.
     */
    private ErrorType currentErrorType = ErrorType.NO_ERROR;

    private Repository(Context ctx) {
        settingWrapper = new SettingsWrapper(ctx);

        /* Pre-Initialize PlayForeverManager */
        PlayForeverManager.init();
        // Registered before the assets load, so wrapper notifications sent during that load
        // already reach update.
        settingWrapper.addObserver(this);
        loadAssetsIfNeeded(ctx);
    }

    public static Repository getInstance() {
        return sharedRepository;
    }

    public static void initWithContext(Context ctx) {
        sharedRepository = new Repository(ctx);
    }

    public SettingsWrapper getSettingsWrapper() {
        return settingWrapper;
    }


    private void loadAssetsIfNeeded(Context ctx) {
        // saveFlags runs only when archives were found; with an empty list the flags stay unsaved
        // and this check runs again at the next construction.
        if (settingWrapper.isFirstTimeStart() || settingWrapper.isVersionChanged()) {
            setCurrentState(State.LOADING);
            List<AssetsGameArchive> list = settingWrapper.loadPreInstalledAlbumsXml(ctx);
            if (list == null || list.size() == 0) {
                currentErrorType = ErrorType.ASSETS_EMPTY;
                Log.d("Repository", "LoadingFAILED list empty");
                setCurrentState(State.LoadingFAILED);
                return;
            }
            for (AssetsGameArchive preloadedGame : list) {
                preloadedGame.addObserver(this);
            }
            settingWrapper.saveFlags();
        }
    }

    public void addTestDownload() {
        GameMetaInfo testMetaInfo = new GameMetaInfo();
        testMetaInfo.authorId = "authorId";
        testMetaInfo.filePath = "https://s3.amazonaws.com/sample-bucket/UID_00000000-0000-0000-0000-000000000000/game.ttb";
        testMetaInfo.storePk = "100500";
        testMetaInfo.productId = "productId " + Math.random();
        testMetaInfo.transactionId = "transactionId";

        addDownload(testMetaInfo);
    }

    /* GAMES SECTION */
    public boolean createOrUpdateGame(String gamePath) {
        // The state turns LOADED only when the wrapper reports success; false leaves the state as
        // it was.
        if (settingWrapper.createOrUpdateGame(gamePath)) {
            setCurrentState(State.LOADED);
            return true;
        }
        return false;
    }

    public void updateGame(Game theUpdatedGame) {
        settingWrapper.updateGame(theUpdatedGame);
    }

    /* DOWNLOADS SECTION */
    public void addDownload(GameMetaInfo metaInfo) {
        settingWrapper.addDownload(metaInfo);
    }

    public List<Game> getItems() {
        /* This method has to be returned NEW list (i.e. copy) of Albums */
        return new ArrayList<Game>(settingWrapper.getItems());
    }

    public List<Game> getAllowedItems() {
        return new ArrayList<Game>(settingWrapper.getAllowedItems());
    }

    public Game getItem(String absPath) {
        for (Game game : getItems()) {
            if (game.path.equals(absPath)) {
                return game;
            }
        }
        return null;
    }

    public Game getNextItem(String absPath) {
        for (int i = 0; i < getItems().size(); i++) {
            if (getItems().get(i).path.equals(absPath)) {
                // The "next" game is the one before absPath in list order, and the first wraps to
                // the last. Example: [A, B, C] gives A for B, C for A and A for an unknown path.
                // The list must not be empty.
                int nextGamePosition = i - 1;
                if (nextGamePosition <= getItems().size() - 1 && nextGamePosition >= 0) {
                    return getItems().get(nextGamePosition);
                } else {
                    if (getItems().get(0).getPath().equals(absPath)) {
                        return getItems().get(getItems().size() - 1);
                    } else {
                        return getItems().get(0);
                    }
                }
            }
        }
        return getItems().get(0);
    }

    public Game getItemByStorePK(String storePK) {
        for (Game item : getItems()) {
            if (item.metaInfo != null && item.metaInfo.storePk != null
                    && item.metaInfo.storePk.equals(storePK)) {
                return item;
            }
        }
        return null;
    }

    @Override
    protected LoadingTask createLoadingTask() {
        return null;
    }

    @Override
    public void update(Observable observable, Object data) {
        if (observable instanceof AssetsGameArchive) {
            // A failed archive stops handling here, leaving LoadingFAILED until a later
            // notification works out the state again.
            if (((AssetsGameArchive) observable).isLoadingFailed()) {
                currentErrorType = ErrorType.UNKNOWN;
                Log.d("Repository", "LoadingFAILED game.isLoadingFailed()" + ((AssetsGameArchive) observable).path);
                setCurrentState(State.LoadingFAILED);
                return;
            }
            // The state is recomputed only once the last asset archive has finished loading.
            if (!settingWrapper.hasLoadingAssets()) {
                updateLoadingStateDueToGames();
            }
        } else if (observable == settingWrapper && !settingWrapper.hasLoadingAssets()) {
            updateLoadingStateDueToGames();
        }
    }

    public String getInstalledGamesStoreIds() {
        List<Game> games = getItems();
        if (games.size() == 0) {
            return "";
        } else {
            StringBuilder sb = new StringBuilder();
            // The first key is taken off the copy, so each later key goes in after a comma.
            // Example: store keys 7 and 9 give "7,9". Every game needs metaInfo.
            sb.append(games.remove(0).metaInfo.storePk);
            for (Game game : games) {
                sb.append(",");
                sb.append(game.metaInfo.storePk);
            }
            return sb.toString();
        }
    }

    private void updateLoadingStateDueToGames() {
        boolean isLoaded = true;
        for (Game game : getItems()) {
            if (game.isNotLoaded()) {
                // Games not yet loaded start preparing in the background; they count as not loaded
                // here, so the state stays LOADING until a later call finds all loaded.
                game.prepareAsync(false);
            }
            isLoaded = isLoaded && game.isLoaded();
            if (game.isLoadingFailed()) {
                Log.d("Repository", "LoadingFAILED game.isLoadingFailed() updateLoadingStateDueToGames" + game.getPath());
                // A failed game is removed from the wrapper, and a new download starts through its
                // metaInfo.
                deleteGame(game);
                game.metaInfo.initiateDownload();
            }
        }
        setCurrentState(isLoaded ? State.LOADED : State.LOADING);
    }

    public static void finilize() {
        if (sharedRepository != null) {
            // Observers are removed first, so listeners on this instance stop getting state
            // changes once it is dropped.
            sharedRepository.deleteObservers();
        }
        sharedRepository = null;
    }


    public static void deleteObserverStatic(Observer o) {
        if (sharedRepository != null) {
            sharedRepository.deleteObserver(o);
        }
    }

    public static boolean exists() {
        return sharedRepository != null;
    }

	public ErrorType getCurrentErrorType() {
		return currentErrorType;
	}
    public void deleteGame(Game gameToDelete) {
        settingWrapper.deleteGame(gameToDelete);
    }
    public void deleteGame(String pathToGameToDelete) {
        Game gameToDelete = getItem(pathToGameToDelete);
        // Nothing happens when no game has that path.
        if(gameToDelete != null) {
            deleteGame(gameToDelete);
        }
    }

    public boolean isInstalling() {
        return settingWrapper.isInstalling();
    }

    public void gameIsUploaded(Game game, String storeID) {
        settingWrapper.gameIsUploaded(game, storeID);
    }
}
