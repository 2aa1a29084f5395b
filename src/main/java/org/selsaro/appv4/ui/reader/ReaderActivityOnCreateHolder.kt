package org.selsaro.appv4.ui.reader

/**
 * A helper made while the reader opens; its owner gives the download listeners the activity.
 */
interface ReaderActivityOnCreateHolder {
    val owner: SejarahObserver
}
