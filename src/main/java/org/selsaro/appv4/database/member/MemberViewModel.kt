package org.selsaro.appv4.database.member

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.room.withTransaction
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import org.selsaro.appv4.database.AppDatabase

class MemberViewModel(application: Application) : AndroidViewModel(application) {

    private val database = AppDatabase.getInstance(application)
    private val memberDao = database.memberDao()

    /**
     * Null while no member is signed in. Callers read it both as this property and through
     * getMemberData().
     */
    @get:JvmName("memberDataLive")
    val memberData: LiveData<MemberData> = memberDao.getData()

    fun getMemberData(): LiveData<MemberData> = memberData

    /**
     * The table keeps one member: the old row goes in the same transaction.
     */
    fun insert(data: MemberData): Job = GlobalScope.launch {
        database.withTransaction {
            memberDao.clear()
            memberDao.insert(data)
        }
    }

    fun clear(): Job = GlobalScope.launch { memberDao.clear() }
}
