package com.torneren.app.stubs

import androidx.health.connect.client.HealthConnectClient
import androidx.health.connect.client.records.Record
import androidx.health.connect.client.request.ReadRecordsRequest
import androidx.health.connect.client.response.InsertRecordsResponse
import androidx.health.connect.client.response.ReadRecordsResponse
import androidx.health.connect.client.testing.FakeHealthConnectClient
import androidx.health.connect.client.testing.FakePermissionController
import kotlin.reflect.KClass

/**
 * Stand-in for Health Connect's store, made of the library's FakeHealthConnectClient: Health
 * Connect keeps a client record id unique within each record type (the app gives every record of
 * one ride the same id), while one fake keeps it unique across all types; so each record type
 * gets a fake of its own, all sharing one permission controller.
 */
class HealthConnectByType(
    private val packageName: String,
    override val permissionController: FakePermissionController = FakePermissionController(),
) : HealthConnectClient by FakeHealthConnectClient(packageName, permissionController = permissionController) {
    private val stores = HashMap<KClass<out Record>, FakeHealthConnectClient>()

    private fun store(type: KClass<out Record>) =
        stores.getOrPut(type) { FakeHealthConnectClient(packageName, permissionController = permissionController) }

    override suspend fun insertRecords(records: List<Record>): InsertRecordsResponse =
        InsertRecordsResponse(records.groupBy { it::class }.flatMap { (type, some) -> store(type).insertRecords(some).recordIdsList })

    override suspend fun <T : Record> readRecords(request: ReadRecordsRequest<T>): ReadRecordsResponse<T> =
        store(request.recordType).readRecords(request)

    override suspend fun deleteRecords(recordType: KClass<out Record>, recordIdsList: List<String>, clientRecordIdsList: List<String>) =
        store(recordType).deleteRecords(recordType, recordIdsList, clientRecordIdsList)
}
