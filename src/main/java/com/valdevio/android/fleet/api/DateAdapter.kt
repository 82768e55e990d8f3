/*
 * Maps GraphQL date-time scalars to and from plain strings for Apollo, running decoded values
 * through Joda-Time.
 */
package com.valdevio.android.fleet.api

import com.apollographql.apollo.api.CustomTypeAdapter
import com.apollographql.apollo.api.CustomTypeValue
import org.joda.time.format.ISODateTimeFormat

class DateAdapter : CustomTypeAdapter<String?> {
    override fun decode(value: CustomTypeValue<*>): String? {
        // Parsing and then reprinting with DateTime.toString yields an ISO string in the parser's
        // zone, not the input text verbatim.
        return ISODateTimeFormat.dateTimeParser().parseDateTime(value.value as String).toString()
    }

    override fun encode(value: String?): CustomTypeValue<*> {
        return CustomTypeValue.GraphQLString(value!!)
    }
}
