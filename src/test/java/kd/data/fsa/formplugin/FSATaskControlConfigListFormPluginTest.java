/*
 * Checks the task-control config list. Its reset button resizes the shared work-task pool from the
 * stored coefficient config, or names the config when it is missing.
 */
package kd.data.fsa.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.host.DataStore;
import kd.bos.host.Host;
import kd.bos.host.HostView;
import kd.bos.orm.query.QFilter;
import kd.data.disf.task.IDataWorkTaskManager;

class FSATaskControlConfigListFormPluginTest {
    @BeforeEach
    void reset() {
        Host.reset();
    }

    /** Back to the pool's start sizes, which other tests' work tasks run on. */
    @AfterEach
    void restorePool() {
        IDataWorkTaskManager.getInstance().reset(1, 2);
    }

    @Test
    void resetAppliesTheConfiguredCoefficients() {
        HostView list = Host.openList("fsa_task_control_config");
        list.itemClick("reset_enable_thread");

        assertEquals(List.of("success: 重置成功"), list.getMessages());
        // With the stored coefficient, the maximum comes to twice the processor count, for example
        // 16 on 8 processors.
        assertEquals(2 * Runtime.getRuntime().availableProcessors(), IDataWorkTaskManager.getInstance().getMaxParallelThreads());
    }

    @Test
    void missingConfigIsNamed() {
        // Deleting the coefficient row by its number leaves the reset nothing to read.
        DataStore.get().delete("fsa_task_control_config", new QFilter("number", "=", "enabled_threadpool_coefficient").toArray());
        HostView list = Host.openList("fsa_task_control_config");
        list.itemClick("reset_enable_thread");

        assertEquals(List.of("tip: 请添加配置：可用工作线程池系数：enabled_threadpool_coefficient参数"), list.getMessages());
    }
}
