package com.garbenor.waiqing.ui.clientvisit2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.garbenor.core.AndroidEventManager;
import com.garbenor.core.Event;
import com.garbenor.core.http.impl.HttpPageParam;
import com.garbenor.waiqing.StartTestSupport;
import com.garbenor.waiqing.WQApplication;
import com.garbenor.waiqing.ui.clientvisit2.entity.ClientVisit2;
import com.garbenor.waiqing.ui.clientvisit2.entity.ClientVisitStatistics;
import com.garbenor.waiqing.ui.a.plan.PlanStatistic;
import com.garbenor.waiqing.ui.clientvisit2.http.CheckUseTemplateRunner;
import com.garbenor.waiqing.ui.clientvisit2.http.ClientVisitHistoryGetListRunner;
import com.garbenor.waiqing.ui.clientvisit2.http.ClientVisitGetListRunner;
import com.garbenor.waiqing.ui.clientvisit2.http.FindAvailableVisitProcessesRunner;
import com.garbenor.waiqing.ui.clientvisit2.http.FindNearestScheduleRunner;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The H5 visit function's runners against the stub server's visits and
 * plans, logged in as the seeded admin.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = WQApplication.class)
public class VisitRunnersTest {

	private final AndroidEventManager em = AndroidEventManager.getInstance();

	@Before
	public void setUp() throws Exception {
		StartTestSupport.useStubServer();
		StartTestSupport.agreePrivacyPolicy();
		assertTrue(StartTestSupport.login("admin", "123456").isSuccess());
	}

	@After
	public void tearDown() {
		StartTestSupport.tearDown();
	}

	@Test
	public void visitRecordsOfAFollowerComeWithTheirTotals() {
		em.registerEventRunner(ClientVisitURL.Record_List, new ClientVisitGetListRunner(ClientVisitURL.Record_List));
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("followerUserId", "10002");
		Event e = em.runEvent(ClientVisitURL.Record_List, params);
		assertTrue(e.isSuccess());
		@SuppressWarnings("unchecked")
		List<ClientVisit2> visits = e.findReturnParam(List.class);
		assertEquals(1, visits.size());
		assertEquals("华联超市（朝阳店）", visits.get(0).clienteleName);
		assertEquals("(" + WQApplication.getApplication().getString(
				com.garbenor.waiqing.ui.common_module.R.string.visit_flag_temp) + ")", visits.get(0).getFlag());
		assertFalse(e.findReturnParam(HttpPageParam.class).hasMore());
		ClientVisitStatistics st = e.findReturnParam(ClientVisitStatistics.class);
		assertEquals(1, st.visitNumbers);
		assertEquals(1280f, st.totalAmount, 0.01f);
	}

	@Test
	public void coldVisitIsOfferedOnlyWithAColdVisitProcess() {
		em.registerEventRunner(ClientVisitURL.FindAvailableVisitProcesses, new FindAvailableVisitProcessesRunner());
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("followerUserId", "10001");
		params.put("visitProcessType", "COLD_VISIT");
		Event e = em.runEvent(ClientVisitURL.FindAvailableVisitProcesses, params);
		assertEquals(1, e.findReturnParam(JSONArray.class).length());
		params.put("visitProcessType", "NO_SUCH_PROCESS");
		e = em.runEvent(ClientVisitURL.FindAvailableVisitProcesses, params);
		assertEquals(0, e.findReturnParam(JSONArray.class).length());
	}

	@Test
	public void nearestPlanDayAndCustomTemplates() throws Exception {
		em.registerEventRunner(ClientVisitURL.VISIT_FIND_NEAREST_SCHEDULE, new FindNearestScheduleRunner());
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("followerUserId", "10001");
		Event e = em.runEvent(ClientVisitURL.VISIT_FIND_NEAREST_SCHEDULE, params);
		assertTrue(e.isSuccess());
		String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
		assertEquals(new SimpleDateFormat("yyyy-MM-dd").parse(today).getTime(), (long) e.findReturnParam(Long.class));

		em.registerEventRunner("/api/template/findTemplates", new CheckUseTemplateRunner());
		e = em.runEvent("/api/template/findTemplates");
		assertTrue(e.isSuccess());
		assertEquals(Boolean.TRUE, e.findReturnParam(Boolean.class));
	}

	@Test
	public void oneClientsVisitHistoryComesWithItsPlanSummary() {
		String code = "/api/actual-visit/find-actual-visit-list";
		em.registerEventRunner(code, new ClientVisitHistoryGetListRunner(code));
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("clienteleId", "501");
		Event e = em.runEvent(code, params);
		assertTrue(e.isSuccess());
		@SuppressWarnings("unchecked")
		List<ClientVisit2> visits = e.findReturnParam(List.class);
		assertEquals(1, visits.size());
		assertEquals("801", visits.get(0).actualVisitId);
		assertNotNull(e.findReturnParam(PlanStatistic.class));
		params.put("clienteleId", "503");
		assertEquals(0, ((List<?>) em.runEvent(code, params).findReturnParam(List.class)).size());
	}
}
