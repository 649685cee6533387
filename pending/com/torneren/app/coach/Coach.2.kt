package com.torneren.app.coach

import com.torneren.app.data.FeelRepo
import com.torneren.app.data.FtpEntry
import com.torneren.app.data.HistoryRepo
import com.torneren.app.data.Profile
import com.torneren.app.data.RideRecord
import com.torneren.app.data.RunLoad
import com.torneren.app.data.distinctRuns
import com.torneren.app.data.fitnessSeries
import com.torneren.app.data.hasDuration
import com.torneren.app.data.np
import com.torneren.app.data.rideDate
import com.torneren.app.data.tssAt
import com.torneren.app.plan.PlanRepo
import com.torneren.app.plan.Race
import com.torneren.app.plan.TrainingPlan
import com.torneren.app.plan.plannedMinutes
import com.torneren.app.plan.planThreshold
import com.torneren.app.plan.sessionCompletion
import com.torneren.app.plan.sessionsOf
import com.torneren.app.workout.RunWorkouts
import com.torneren.app.workout.Workout
import com.torneren.app.workout.WorkoutLibrary
import java.time.LocalDate
import kotlin.math.round
import kotlin.math.roundToInt
import org.json.JSONArray
import org.json.JSONObject

const val MAX_COACH_NOTES = 2000

private const val UNSAFE_CHANGES = "Keep hard sessions on separate, non-consecutive days and make second sessions easy and at most 30 minutes."

/** Training load computed on the device: weekly totals for the last eight weeks, the sessions of the last 28 days,
 *  recent FTP history and the current fitness, fatigue and form. */
fun trainingLoadContext(rides:List<RideRecord>, ftp:Int, today:LocalDate, ftpHistory:List<FtpEntry>,
                        feels:FeelRepo?=null, profile:Profile=Profile()):JSONObject {
    // Rides without a duration and rides dated after today are dropped, so every total below uses
    // only this filtered list.
    val dated=rides.filter{it.hasDuration && it.rideDate <= today}
    val eligible=dated.distinctRuns(profile)
    val byDate=eligible.groupBy { it.rideDate }
    // Null when the series is empty, which makes "fitness" a JSON null.
    val latest=fitnessSeries(eligible, ftp, today, 1L, profile).lastOrNull()
    // Runs from seven weeks back to the current week, so the array is oldest first and always
    // holds eight Monday-based weeks, even empty ones.
    val weeks=(7 downTo 0).map{offset ->
        val monday=PlanRepo.mondayOf(today).minusWeeks(offset.toLong())
        val week=(0..6).flatMap{byDate[monday.plusDays(it.toLong())].orEmpty()}
        // Dividing seconds by 360 gives tenths of an hour, and round()/10 keeps one decimal: 5400
        // s gives 15.0, which becomes 1.5 hours.
        JSONObject().put("monday",monday.toString()).put("rides",week.size).put("hours",(week.sumOf { it.summary.seconds }/360.0).let{round(it)/10})
            .put("tss",week.sumOf { it.tssAt(ftp, profile) ?: 0 }).also { json ->
                if(eligible.any { it.sport=="run" }) json.put("runTss",week.filter{it.sport=="run"}.sumOf{it.tssAt(ftp,profile)?:0}).put("bikeTss",week.filter{it.sport=="ride"}.sumOf{it.tssAt(ftp,profile)?:0})
            }
    }
    // isAfter(today-28) keeps today and the 27 days before it, ordered by start time.
    val recent=eligible.filter{it.rideDate.isAfter(today.minusDays(28))}.sortedBy{it.startEpoch}.map{ride->
        val feel=feels?.of(ride.id)
        JSONObject().put("date",ride.rideDate.toString()).put("name",ride.title).put("minutes",ride.summary.seconds/60)
            .put("np",ride.np ?: JSONObject.NULL).put("tss",ride.tssAt(ftp, profile) ?: JSONObject.NULL).put("sport",ride.sport)
            .also{
                if(ride.sport=="run"){
                    val load=RunLoad.score(ride.summary.seconds,ride.paceSecondsPerKm,ride.gradePercent,ride.summary.avgHr,profile)
                    // A missing or empty source is reported as "torneren".
                    it.put("source",ride.source?.takeIf{source->source.isNotEmpty()} ?: "torneren").put("app",ride.app ?: JSONObject.NULL)
                        .put("paceSecondsPerKm",ride.paceSecondsPerKm?.takeIf{pace->pace>0.0} ?: JSONObject.NULL)
                        .put("loadFrom",load?.source ?: JSONObject.NULL).put("avgHr",ride.summary.avgHr?.takeIf{hr->hr>0} ?: JSONObject.NULL)
                        .put("maxHr",ride.summary.maxHr?.takeIf{hr->hr>0} ?: JSONObject.NULL)
                        .put("distanceKm",ride.summary.distanceKm.takeIf{km->km>0.0}?.let{km->(km*10).roundToInt()/10.0} ?: JSONObject.NULL)
                } else it.put("source",ride.sourceName).put("intervals",ride.summary.intervals?.let{intervals->HistoryRepo.intervalsToJson(intervals)} ?: JSONObject.NULL)
            }.put("rpe",feel?.rpe ?: JSONObject.NULL)
            .put("note",feel?.note?.takeIf{it.isNotEmpty()} ?: JSONObject.NULL)
    }
    return JSONObject().put("runProfile",runProfileContext(profile))
        .put("ftpHistory",JSONArray(ftpHistory.takeLast(8).map{JSONObject().put("date",it.date).put("ftp",it.ftp)}))
        .put("fitness",latest?.let{JSONObject().put("fitnessCtl",round(it.fitness).toInt()).put("fatigueAtl",round(it.fatigue).toInt()).put("formTsb",round(it.fitness-it.fatigue).toInt())} ?: JSONObject.NULL)
        .put("weeks",JSONArray(weeks)).put("recentRides",JSONArray(recent))
}

/** Run thresholds and the zone cuts derived from them; empty cuts when a threshold is unknown. */
private fun runProfileContext(profile:Profile):JSONObject{
    val pace=profile.runProfile.thresholdPace
    val hr=RunLoad.thresholdHr(profile.runProfile.lthr,profile.maxHr,profile.restingHr)
    return JSONObject().put("thresholdPace",pace ?: JSONObject.NULL).put("thresholdHr",hr ?: JSONObject.NULL)
        .put("paceZoneCuts",JSONArray(pace?.let(RunLoad::paceZoneCuts) ?: emptyList<Int>()))
        .put("hrZoneCuts",JSONArray(hr?.let(RunLoad::hrZoneCuts) ?: emptyList<Int>()))
}

/** Safety violations in a plan: a second session that is not easy or lasts over 30 minutes, two hard sessions on one
 *  day, and hard sessions on consecutive days. Easy sessions and unknown workouts never count as hard. */
private fun violations(threshold:Int,plan:TrainingPlan):Set<Triple<String,Int,String?>>{
    val found=mutableSetOf<Triple<String,Int,String?>>()
    var previousBusy=false
    // Offsets run across week boundaries, so Sunday of one week and Monday of the next count as
    // consecutive days.
    for(offset in 0 until plan.weeks.size*7){
        val week=offset/7;val dayIndex=offset%7;var busy=false
        for(session in plan.weeks[week].sessionsOf(dayIndex)){
            val run=if(session.sport=="run") RunWorkouts.find(session.name) else null;val ride=if(session.sport=="ride") WorkoutLibrary.find(session.name) else null
            val easy=run?.category in listOf("Easy running","Run-walk") || ride?.category in listOf("Endurance","Recovery")
            if(session.second){
                // A second session that is not easy is flagged whatever its length, so its
                // duration is not looked up. An easy one with no known duration counts as 0
                // seconds and passes.
                val seconds=if(!easy)0 else run?.duration(threshold)?:ride?.total?:0
                if(!easy || seconds>1800) found+=Triple("second",offset,session.name)}
            // Unknown workouts still get the second-session check above but never count toward
            // same-day or adjacent-day hardness.
            if(run == null && ride == null) continue
            if(easy) continue
            // busy=true runs for every hard session, so the first hard session of a day only marks
            // the day and each later one adds a "same" violation.
            if(busy) found+=Triple("same",offset,null);busy=true
        }
        // At most one "adjacent" entry per day, keyed by the later day's offset.
        if(busy && previousBusy) found+=Triple("adjacent",offset,null)
        previousBusy=busy
    }
    return found
}

/** Changes are accepted only if they introduce no violation the plan did not already have. */
fun validCoachPlanChanges(before:TrainingPlan,after:TrainingPlan,threshold:Int)=violations(threshold,before).containsAll(violations(threshold,after))

/**
 * A key that is missing or holds JSON null gives Kotlin null rather than a string.
 */
internal fun JSONObject.optStringOrNull(key:String) = if(has(key) && !isNull(key)) optString(key) else null

/** Parses a coach proposal; returns null for a missing object or an unknown kind. */
fun proposalFrom(o:JSONObject?):CoachProposal?{
    if(o==null) return null
    // Any kind outside this set rejects the whole proposal.
    val kind=o.optString("kind");if(kind !in setOf("new_plan","changes","notes","profile","plan_edit","race")) return null
    var plan:CoachPlan?=null
    o.optJSONObject("plan")?.let{p->
        val days=buildList{val a=p.optJSONArray("days");if(a!=null) for(i in 0 until a.length()) add(a.optBoolean(i))}
        val runDays=buildList{val a=p.optJSONArray("runDays");if(a!=null) for(i in 0 until a.length()) add(a.optBoolean(i))}
        // optDouble without a default returns NaN for a missing key, and takeIf(isFinite) turns
        // that into null.
        plan=CoachPlan(p.optString("goal","ftp"),p.optString("level","intermediate"),days,p.optInt("longDay",5),p.optInt("weekdayMinutes",60),p.optInt("longMinutes",90),p.optInt("weeks",8),p.optBoolean("rampTest",true),p.optString("startDate",""),p.optStringOrNull("eventDate"),p.optDouble("currentHours").takeIf{it.isFinite()},p.optString("sport","ride"),p.optString("mainSport","equal"),p.optString("runGoal","fitness"),p.optString("runLevel","intermediate"),runDays,p.optInt("runLongDay",6),p.optInt("runWeekdayMinutes",40),p.optInt("runLongMinutes",75),p.optDouble("runCurrentHours").takeIf{it.isFinite()},p.optBoolean("twoSessionDays"))
    }
    // minutes stays null when absent or JSON null instead of defaulting to 0.
    val changes=buildList{val a=o.optJSONArray("changes");if(a!=null) for(i in 0 until a.length()) a.optJSONObject(i)?.let{c->add(CoachChange(c.optString("date"),c.optString("action"),c.optStringOrNull("category"),if(c.has("minutes")&&!c.isNull("minutes")) c.optInt("minutes") else null,c.optStringOrNull("toDate"),c.optStringOrNull("sport")))}}
    val preview=o.optJSONArray("preview")?.let{a->List(a.length()){a.getString(it)}} ?: emptyList()
    // A racePreview that Race.from cannot parse becomes null instead of failing the proposal.
    return CoachProposal(kind,o.optString("title"),plan,changes,o.optStringOrNull("notes"),o.optStringOrNull("section"),o.optJSONObject("profile"),if(o.has("base")&&!o.isNull("base")) o.optLong("base") else null,o.optJSONObject("edit"),o.optStringOrNull("revision"),preview,o.optJSONObject("racePreview")?.let{runCatching{Race.from(it)}.getOrNull()})
}

internal fun CoachProposal.toJson():JSONObject{
    // org.json drops a key when put gets a Kotlin null, so section, profile, base, edit, revision
    // and racePreview are left out when null, while notes is written as an explicit JSON null.
    val p=JSONObject().put("kind",kind).put("title",title).put("notes",notes ?: JSONObject.NULL).put("section",section).put("profile",profile).put("base",base).put("edit",edit).put("revision",revision).put("preview",JSONArray(preview)).put("racePreview",racePreview?.json())
    // Keys match the ones proposalFrom reads, so a proposal survives a round trip.
    p.put("plan",plan?.let{JSONObject().put("goal",it.goal).put("level",it.level).put("days",JSONArray(it.days)).put("longDay",it.longDay).put("weekdayMinutes",it.weekdayMinutes).put("longMinutes",it.longMinutes).put("weeks",it.weeks).put("rampTest",it.rampTest).put("startDate",it.startDate).put("eventDate",it.eventDate ?: JSONObject.NULL).put("currentHours",it.currentHours ?: JSONObject.NULL).put("sport",it.sport).put("mainSport",it.mainSport).put("runGoal",it.runGoal).put("runLevel",it.runLevel).put("runDays",JSONArray(it.runDays)).put("runLongDay",it.runLongDay).put("runWeekdayMinutes",it.runWeekdayMinutes).put("runLongMinutes",it.runLongMinutes).put("runCurrentHours",it.runCurrentHours ?: JSONObject.NULL).put("twoSessionDays",it.twoSessionDays)} ?: JSONObject.NULL)
    return p.put("changes",JSONArray(changes.map{JSONObject().put("date",it.date).put("action",it.action).put("category",it.category ?: JSONObject.NULL).put("minutes",it.minutes ?: JSONObject.NULL).put("toDate",it.toDate ?: JSONObject.NULL).put("sport",it.sport ?: JSONObject.NULL)}))
}

/**
 * Rounds to the nearest minute: 90 s becomes 2.
 */
internal fun minutes(w:Workout)=(w.total/60.0).roundToInt()

/** The plan as the coach sees it: its shape and week labels, and every planned day from 14 days back to 12 weeks
 *  ahead with its prescription and status. */
fun planContext(plan:TrainingPlan?,today:LocalDate,rides:List<RideRecord>,profile:Profile,findWorkout:(String)->Workout):JSONObject?{
    // Null when there is no plan, no start date or no weeks.
    val ftp=profile.ftp;if(plan==null) return null;val start=plan.startDate()?:return null;if(plan.weeks.isEmpty()) return null
    val byDate=rides.groupBy{it.rideDate};val end=start.plusDays(plan.weeks.size*7L-1)
    // The window is clipped to the plan: from the later of its start and 14 days ago, to the
    // earlier of its end and 84 days (12 weeks) ahead.
    val days=JSONArray();var day=maxOf(start,today.minusDays(14));val last=minOf(end,today.plusDays(84))
    while(!day.isAfter(last)){
        // Days that locate cannot map to a plan week are skipped.
        val at=plan.locate(day)
        if(at!=null){
            val (w,d)=at
            val week=plan.weeks[w];val name=week.days[d];val run=week.sport(d).equals("run");val ride=if(run) null else findWorkout(name);val runWorkout=if(run) RunWorkouts.find(name) else null
            val pace=planThreshold(profile);val verdict=plan.sessionCompletion(w,d,false,byDate,ftp,profile,findWorkout)
            // A session counts as done when marked by hand or when a recorded ride matches it.
            val countedDone=plan.done.contains(TrainingPlan.key(w,d)) || verdict?.done==true
            // Only the session at index 1 is reported as the second.
            val second=week.sessionsOf(d).getOrNull(1)
            // A day with no workout name gets status "rest" and a null workout.
            days.put(JSONObject().put("date",day.toString()).put("week",w+1).put("label",week.label).put("workout",runWorkout?.name ?: name ?: JSONObject.NULL)
                .also{if(run) it.put("sport","run")}
                .put("category",ride?.category ?: runWorkout?.category ?: JSONObject.NULL).put("minutes",ride?.let{minutes(it)} ?: runWorkout?.plannedMinutes(pace) ?: JSONObject.NULL).put("tss",ride?.tss ?: runWorkout?.load(pace) ?: JSONObject.NULL)
                .put("status",if(name==null)"rest" else when{countedDone->"done";day.isBefore(today)->"missed";day==today->"today";else->"planned"})
                .also{if(second!=null){val secondDone=plan.done.contains(TrainingPlan.key(w,d,true)) || plan.sessionCompletion(w,d,true,byDate,ftp,profile,findWorkout)?.done==true;val r=if(second.sport=="run") RunWorkouts.find(second.name) else null;val h=if(second.sport=="ride") findWorkout(second.name) else null;it.put("second",JSONObject().put("sport",second.sport).put("workout",r?.name ?: h?.name ?: second.name).put("category",r?.category ?: h?.category ?: JSONObject.NULL).put("status",if(secondDone)"done" else when{day.isBefore(today)->"missed";day==today->"today";else->"planned"}))}})
        }
        day=day.plusDays(1)
    }
    // currentWeek is 1-based and null when today falls outside the plan.
    return JSONObject().put("name",plan.name).put("description",plan.description).put("start",start.toString()).put("end",end.toString())
        .put("weeks",plan.weeks.size).put("currentWeek",plan.locate(today)?.let{it.first+1} ?: JSONObject.NULL)
        .put("weekLabels",JSONArray(plan.weeks.mapIndexed{i,it->"${i+1}: ${it.label}"})).put("days",days)
}
