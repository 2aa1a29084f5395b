/*
 * Builds a SejarahRepository over the AppDatabase DAO and exposes its LiveData to the UI. Each
 * write is launched as a coroutine in GlobalScope and returned as a Job that the caller can join
 * or cancel.
 */
package org.selsaro.appv4.database.sejarah

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import org.selsaro.appv4.database.AppDatabase

class SejarahViewModel(application: Application): AndroidViewModel(application) {

  private var repository: SejarahRepository

  val allSejarah: LiveData<List<SejarahData>>

  val sejarahToHome: LiveData<List<SejarahData>>


  init {
    val dao = AppDatabase.getInstance(application).sejarahDao()
    repository = SejarahRepository(dao)
    allSejarah = repository.allSejarah
    sejarahToHome = repository.sejarahToHome
  }

  fun getByName(name: String): LiveData<SejarahData> {
    return repository.getByName(name)
  }

  fun insert(vararg data: SejarahData): Job {
    // GlobalScope is not tied to this ViewModel, so a write that has started keeps running after
    // the ViewModel is cleared.
    return GlobalScope.launch {
      repository.insert(*data)
    }
  }

  fun clearThenInsert(vararg data: SejarahData): Job {
    // Clear and insert run in sequence inside one coroutine, so the insert starts only after the
    // delete finishes. They are separate statements, so observers may briefly see an empty table.
    return GlobalScope.launch {
      repository.clear()
      repository.insert(*data)
    }
  }

  fun update(data: SejarahData): Job {
    return GlobalScope.launch {
      repository.update(data)
    }
  }

  fun delete(vararg data: SejarahData): Job {
    return GlobalScope.launch {
      repository.delete(*data)
    }
  }

  fun clear(): Job {
    return GlobalScope.launch {
      repository.clear()
    }
  }

}
